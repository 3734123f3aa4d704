/*
 * Shares one Bluetooth LE scan among several users through a single instance that counts starts
 * against stops. Each startScan restarts the adapter scan and adds one to the count, while each
 * stopScan takes one away and halts the scan only when the count reaches zero. Every scan result
 * passes through the callback to all registered listeners, under the same monitor that start and
 * stop hold.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.LinkedList;

/**
 * Class which takes care of the ble scanning process
 */
public final class BluetoothScanner {

    public final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.i("DPLES", "scanned device " + device.getName() + " - " + device.getAddress());
            // Callers that change listeners while holding this same monitor cannot alter the list
            // during this loop.
            synchronized (BluetoothScanner.this) {
                for (DeviceListener listener : listeners)
                    listener.onDeviceFound(device);
            }
        }
    };
    public int scanCount;

    public final LinkedList<DeviceListener> listeners = new LinkedList<>();

    public static final BluetoothScanner instance = new BluetoothScanner();

    public interface DeviceListener {
        void onDeviceFound(BluetoothDevice device);
    }

    public final synchronized void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A scan that is already running is stopped, paused 200 ms and started again, yet the
        // count still rises, so each start needs its own stop: two starts give 2, and only the
        // second stop halts the scan.
        if (scanCount > 0) {
            Log.i("DPLES", "stop scan");
            adapter.stopLeScan(scanCallback);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        adapter.startLeScan(scanCallback);
        Log.i("DPLES", "start scan");
        scanCount++;
    }

    public final synchronized void stopScan() {
        // The count drops before the check, so a stop at 0 leaves it at -1 and throws.
        if (--scanCount < 0)
            throw(new Error("SharedLeScanner : unbalanced start / stop le scan"));
        if (scanCount == 0) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
            Log.i("DPLES", "stop scan");
        }
    }

}
