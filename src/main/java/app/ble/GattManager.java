package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

/**
 * This manager wraps a BluetoothGattCallback to post every event to its Handler before passing
 * it to the client callback. It also keeps a queue of Gatt requests (connect, discover services,
 * read/write characteristic, write descriptor) and executes them one at a time, waiting for the
 * callback of the previous one.
 */
public final class GattManager {

    /**
     * Single shared manager: every connection uses this one queue, so at most one GATT operation
     * is in flight across all devices at any time.
     */
    public static final GattManager instance = new GattManager();

    /**
     * Each event is posted to the handler and handled under the manager's lock, so client
     * callbacks and queue changes run on the handler's thread one at a time, not on the thread
     * that delivered the event.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Called when the connection state changes.
        @Override public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    synchronized (GattManager.this) {
                        // dispatch event to the registered callback
                        for (GattConnection connection : connections) {
                            // State changes are routed by gatt identity rather than through
                            // currentRequest, because a disconnect can arrive while another
                            // connection's request is current.
                            if (connection.gatt == gatt) {
                                connection.callback.onConnectionStateChange(gatt, status, newState);
                                break;
                            }
                        }
                        // a request of this gatt is over; another device's stays in flight
                        if (currentRequest != null && currentRequest.connection.gatt == gatt)
                            currentRequest = null;
                        processNextRequest();
                    }
                }
            });
        }

        // Called when services have been discovered on the remote device.
        @Override public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    synchronized (GattManager.this) {
                        // dispatch event to the registered callback
                        if (currentRequest != null && currentRequest.connection.gatt == gatt) {
                            currentRequest.connection.callback.onServicesDiscovered(gatt, status);
                            currentRequest = null;
                        }
                        // a new request can be executed now
                        processNextRequest();
                    }
                }
            });
        }

        // Called when a characteristic has been read from the remote device.
        @Override public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    synchronized (GattManager.this) {
                        // dispatch event to the registered callback
                        if (currentRequest != null && currentRequest.connection.gatt == gatt) {
                            currentRequest.connection.callback.onCharacteristicRead(gatt, characteristic, status);
                            currentRequest = null;
                        }
                        // a new request can be executed now
                        processNextRequest();
                    }
                }
            });
        }

        // Called when a characteristic has been written to the remote device.
        @Override public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    synchronized (GattManager.this) {
                        // dispatch event to the registered callback
                        if (currentRequest != null && currentRequest.connection.gatt == gatt) {
                            currentRequest.connection.callback.onCharacteristicWrite(gatt, characteristic, status);
                            currentRequest = null;
                        }
                        // a new request can be executed now
                        processNextRequest();
                    }
                }
            });
        }

        // Called when the characteristic has been notified.
        @Override public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value is taken as it arrives, before a later notification overwrites it.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override public final void run() {
                    synchronized (GattManager.this) {
                        characteristic.setValue(value);
                        // Notifications are not replies to a request, so they are routed by gatt
                        // and leave currentRequest and the queue untouched.
                        for (GattConnection connection : connections) {
                            if (connection.gatt == gatt) {
                                connection.callback.onCharacteristicChanged(gatt, characteristic);
                                break;
                            }
                        }
                    }
                }
            });
        }

        // Called when a descriptor has been read from the remote device.
        @Override public final void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    synchronized (GattManager.this) {
                        // dispatch event to the registered callback
                        if (currentRequest != null && currentRequest.connection.gatt == gatt) {
                            currentRequest.connection.callback.onDescriptorRead(gatt, descriptor, status);
                            currentRequest = null;
                        }
                        // a new request can be executed now
                        processNextRequest();
                    }
                }
            });
        }

        // Called when a descriptor has been written to the remote device.
        @Override public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    synchronized (GattManager.this) {
                        // dispatch event to the registered callback
                        if (currentRequest != null && currentRequest.connection.gatt == gatt) {
                            currentRequest.connection.callback.onDescriptorWrite(gatt, descriptor, status);
                            currentRequest = null;
                        }
                        // a new request can be executed now
                        processNextRequest();
                    }
                }
            });
        }
    };

    /**
     * A connection is associated with a client callback. Requests other than connect and
     * discover services are only executed once the connection is marked ready.
     */
    public final class GattConnection {
        /**
         * Set only when this connection's CREATE request runs. It is null until then, which is why
         * close() checks it.
         */
        public BluetoothGatt gatt = null;
        /**
         * Until this is true, only CREATE and DISCOVER requests for this connection can leave the
         * queue.
         */
        public boolean ready;
        public final BluetoothGattCallback callback;

        public GattConnection(BluetoothGattCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs the queue again so reads and writes enqueued before the connection was ready can
         * start.
         */
        public final void markReady() {
            synchronized (GattManager.this) {
                ready = true;
                processNextRequest();
            }
        }

        /**
         * Drops this connection's pending and current requests before running the queue, so other
         * connections do not wait for a callback from this closed gatt.
         */
        public final void close() {
            synchronized (GattManager.this) {
                ready = false;
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                // remove pending events associated with this gatt
                for (int i = pendingRequests.size()-1; i >= 0; i--)
                    if (pendingRequests.get(i).connection == this)
                        pendingRequests.remove(i);
                // if current event is associated with this connection, cancel it
                if (currentRequest != null && currentRequest.connection == this)
                    currentRequest = null;
                // remove connection from the pool
                connections.remove(this);
                // The current request may have been cancelled above, so another connection's
                // request can start now.
                processNextRequest();
            }
        }

        /**
         * Runs only after markReady and after every earlier eligible request.
         */
        public final void readCharacteristic(BluetoothGattCharacteristic characteristic) {
            enqueueRequest(new ConnectedEvent(this, ConnectedEvent.READ_CHAR, null, characteristic, null));
        }

        public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
            enqueueRequest(new ConnectedEvent(this, ConnectedEvent.WRITE_CHAR, value, characteristic, null));
        }

        public final void writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
            enqueueRequest(new ConnectedEvent(this, ConnectedEvent.WRITE_DESCRIPTOR, value, null, descriptor));
        }
    }

    /**
     * Helper class which encloses all the data required for a gatt request to be processed later
     */
    public static final class ConnectedEvent {

        /**
         * The type selects the fields processNextRequest reads. READ_CHAR uses characteristic;
         * WRITE_CHAR uses characteristic and value; WRITE_DESCRIPTOR uses descriptor and value;
         * CREATE uses context and device.
         */
        final static int READ_CHAR = 0;
        final static int WRITE_CHAR = 1;
        final static int WRITE_DESCRIPTOR = 2;
        final static int WRITE_CHAR_INT = 3;
        final static int DISCOVER = 4;
        final static int CREATE = 5;

        public final int type;
        public final GattConnection connection;
        public BluetoothGattCharacteristic characteristic;
        public BluetoothGattDescriptor descriptor;
        public byte[] value;
        public Context context;
        public BluetoothDevice device;

        public ConnectedEvent(GattConnection connection, int type, byte[] value, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
            this.connection = connection;
            this.type = type;
            this.value = value;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
        }

        public ConnectedEvent(GattConnection connection, Context context, BluetoothDevice device) {
            this.connection = connection;
            this.type = CREATE;
            this.context = context;
            this.device = device;
        }

        /**
         * DISCOVER relies on the gatt that CREATE set on the same connection.
         */
        public ConnectedEvent(GattConnection connection) {
            this.connection = connection;
            this.type = DISCOVER;
        }
    }

    /**
     * Current request being executed, null if no request is pending
     */
    public ConnectedEvent currentRequest = null;
    /**
     * Queue of every pending requests waiting to be executed
     */
    public final LinkedList<ConnectedEvent> pendingRequests = new LinkedList<>();
    /**
     * Current gatt connections
     */
    public final LinkedList<GattConnection> connections = new LinkedList<>();

    /**
     * Binds to the Looper of the thread that first loads this class, and every event runs on that
     * thread.
     */
    public final Handler handler = new Handler();

    /**
     * Starts a new connection to a gatt server and returns a GattConnection object which can be
     * used to enqueue requests for this specific connection.
     * @return A new gatt connection for the given device
     */
    public final synchronized GattConnection connect(Context context, BluetoothDevice device, BluetoothGattCallback callback) {
        GattConnection connection = new GattConnection(callback);
        // Added to the pool before CREATE runs, so state events can be matched once gatt is set.
        connections.add(connection);
        enqueueRequest(new ConnectedEvent(connection, context, device));
        return connection;
    }

    /**
     * Starts the first eligible pending request: one whose connection is ready, or any CREATE or
     * DISCOVER. A not-ready connection's requests are skipped, not blocking, so other devices can
     * overtake them. Order within one connection is kept.
     */
    public final synchronized void processNextRequest() {
        if (currentRequest == null) {
            boolean found = false;
            int n = pendingRequests.size();
            for (int i = 0; i < n; i++) {
                ConnectedEvent req = pendingRequests.get(i);
                if (req.connection.ready || req.type == ConnectedEvent.CREATE || req.type == ConnectedEvent.DISCOVER) {
                    pendingRequests.remove(i);
                    found = true;
                    currentRequest = req;
                    break;
                }
            }
            // With nothing eligible, the queue stays idle until markReady, close or enqueueRequest
            // calls again.
            if (found) {
                Log.i("DPLEQ", "processNextRequest : handle request " + currentRequest);
                // A call the stack refuses brings no callback, so its request ends at once.
                boolean started = true;
                switch (currentRequest.type) {
                    case ConnectedEvent.CREATE:
                        // currentRequest stays set until onConnectionStateChange clears it, so
                        // nothing else runs while the connect is in progress.
                        currentRequest.connection.gatt = currentRequest.device.connectGatt(
                                currentRequest.context, false, gattCallback);
                        break;
                    case ConnectedEvent.DISCOVER:
                        Log.i("DPLEQ", "discover services");
                        // Precondition: CREATE has already run for this connection, otherwise gatt
                        // is null.
                        started = currentRequest.connection.gatt.discoverServices();
                        break;
                    case ConnectedEvent.READ_CHAR:
                        Log.i("DPLEQ", "read characteristic " + currentRequest.characteristic.getUuid());
                        started = currentRequest.connection.gatt.readCharacteristic(currentRequest.characteristic);
                        break;
                    case ConnectedEvent.WRITE_CHAR:
                        Log.i("DPLEQ", "write characteristic " + currentRequest.characteristic.getUuid());
                        // The value is applied only when the request runs, so several queued
                        // writes to the same characteristic object each send their own value.
                        currentRequest.characteristic.setValue(currentRequest.value);
                        started = currentRequest.connection.gatt.writeCharacteristic(currentRequest.characteristic);
                        break;
                    case ConnectedEvent.WRITE_CHAR_INT:
                        Log.i("DPLEQ", "write characteristic " + currentRequest.characteristic.getUuid());
                        currentRequest.characteristic.setValue(0, 0, 0);
                        started = currentRequest.connection.gatt.writeCharacteristic(currentRequest.characteristic);
                        break;
                    case ConnectedEvent.WRITE_DESCRIPTOR:
                        Log.i("DPLEQ", "write descriptor " + currentRequest.descriptor.getUuid());
                        currentRequest.descriptor.setValue(currentRequest.value);
                        started = currentRequest.connection.gatt.writeDescriptor(currentRequest.descriptor);
                        break;
                }
                if (!started) {
                    currentRequest = null;
                    processNextRequest();
                }
            } else {
                Log.i("DPLEQ", "processNextRequest : no request to process");
            }
        } else {
            Log.i("DPLEQ", "processNextRequest : a request is pending, queuing");
        }
    }

    /**
     * If nothing is in flight, the request can start at once under the same lock.
     */
    public final synchronized void enqueueRequest(ConnectedEvent event) {
        pendingRequests.add(event);
        processNextRequest();
    }
}
