/*
 * Drives one sensor's Bluetooth LE link. A scan listener connects when the sensor's address
 * appears, and a timeout abandons the scan. GattCallback hands each GATT callback it overrides to
 * the handler thread. After service discovery the characteristics are looked up and
 * InitialReadTask reads the version strings; the revision read picks the sensor type, and
 * setupSensor enables notifications for that type. handleCharacteristic turns incoming values into
 * readings, battery data, button and unit events for SensorService. The connection field is state
 * shared across threads, guarded by this object's lock, and null means there is no link.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.belnebex.android.tabletmeasure.service.SensorService;

import java.util.UUID;

import app.data.BatteryData;
import app.data.Sensor;
import app.data.SensorReading;
import app.data.UnitSettings;

public final class SensorGattHandler implements ConnectionListener {

  /**
   * Scan listener that ends the search once a found device's address matches the sensor's. It
   * unregisters itself, stops the scan and cancels the pending timeout, so ConnectTimeout cannot
   * later tear the new connection down.
   */
  final class ConnectListener implements BluetoothScanner.DeviceListener {
    @Override
    public final void onDeviceFound(BluetoothDevice bluetoothDevice) {
      if (bluetoothDevice.getAddress().equals(sensor.address)) {
        BluetoothScanner scanner = BluetoothScanner.instance;
        scanner.listeners.remove(connectListener);
        scanner.stopScan();
        connecting = false;
        synchronized (SensorGattHandler.this) {
          // The connection is assigned under the handler's lock because every GATT callback checks
          // it under the same lock.
          connection = gattManager.connect(context, device, gattCallback);
        }
        handler.removeCallbacks(connectTimeout);
      }
    }
  }

  /**
   * Fires if no matching device turns up in time. It clears connecting itself first, so
   * cancelConnect skips repeating the scanner teardown and goes straight to disconnect.
   */
  final class ConnectTimeout implements Runnable {
    @Override
    public final void run() {
      BluetoothScanner scanner = BluetoothScanner.instance;
      scanner.listeners.remove(connectListener);
      scanner.stopScan();
      connecting = false;
      cancelConnect();
    }
  }

  /**
   * Android calls these methods on a binder thread, so each one only logs and then posts its work
   * to handler, where all state changes happen. The posted code re-checks connection under the
   * lock, because cancelConnect or disconnect may have run between the callback and the post.
   */
  final class GattCallback extends BluetoothGattCallback {
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
      Log.i(TAG, "onCharacteristicChanged " + characteristic.getUuid());
      // No connection check here; handleCharacteristic returns early once connection is null.
      // The value is taken now, before a later notification overwrites it.
      final byte[] value = characteristic.getValue();
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // handleCharacteristic reads through the characteristic object's getters rather than a
          // value argument, so the captured bytes are put back onto the object first.
          characteristic.setValue(value);
          handleCharacteristic(characteristic);
        }
      });
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
      Log.i(TAG, "onCharacteristicRead " + characteristic.getUuid() + " " + status);
      handler.post(new Runnable() {
        @Override
        public final void run() {
          synchronized (SensorGattHandler.this) {
            // A null connection means the link was already dropped, and a late read result is then
            // ignored.
            if (connection != null) {
              // Any failed read tears the whole connection down.
              if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic(characteristic);
              } else {
                Log.i(TAG, "could not read characteristic " + characteristic.getUuid());
                cancelConnect();
              }
            }
          }
        }
      });
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
      Log.i(TAG, "onConnectionStateChange " + status + " " + (newState == BluetoothProfile.STATE_CONNECTED ? "CONNECTED" : "DISCONNECTED"));
      handler.post(new Runnable() {
        @Override
        public final void run() {
          synchronized (SensorGattHandler.this) {
            if (connection != null) {
              // Only a successful change to connected goes on, as a ConnectedEvent handed to
              // gattManager. Any error or disconnected state calls disconnect, which, unlike
              // cancelConnect, leaves the scanner untouched.
              if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gattManager.enqueueRequest(new GattManager.ConnectedEvent(connection));
              } else {
                disconnect();
              }
            }
          }
        }
      });
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
      Log.i(TAG, "onDescriptorWrite " + descriptor.getUuid() + " " + status);
      handler.post(new Runnable() {
        @Override
        public final void run() {
          synchronized (SensorGattHandler.this) {
            // A successful descriptor write needs no follow-up; only a failure, such as a
            // notification that could not be enabled, ends the connection.
            if (connection != null && status != BluetoothGatt.GATT_SUCCESS) {
              cancelConnect();
            }
          }
        }
      });
    }

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
      Log.i(TAG, "onServicesDiscovered " + status);
      handler.post(new Runnable() {
        @Override
        public final void run() {
          synchronized (SensorGattHandler.this) {
            if (connection != null) {
              // A failed discovery or a null gatt aborts with cancelConnect before any
              // characteristic field is touched.
              if (status != BluetoothGatt.GATT_SUCCESS || gatt == null) {
                cancelConnect();
              } else {
                // Device information service (optional)
                BluetoothGattService service = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                // Without this service the three version characteristic fields keep whatever
                // values they already held.
                if (service != null) {
                  hwVersionCharacteristic = service.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                  swVersionCharacteristic = service.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                  swRevisionCharacteristic = service.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                }
                // The LED, touch meter, digimatic, power supply and data save services are looked
                // up without a presence check.
                ledCharacteristic = gatt.getService(UUID.fromString("0000aaa0-0000-1000-8000-00805f9b34fb"))
                    .getCharacteristic(UUID.fromString("0000aaa2-0000-1000-8000-00805f9b34fb"));

                touchMeterService = gatt.getService(UUID.fromString("0000aa70-0000-1000-8000-00805f9b34fb"));
                touchMeterDataCharacteristic = touchMeterService.getCharacteristic(UUID.fromString("0000aa71-0000-1000-8000-00805f9b34fb"));
                touchMeterStatusCharacteristic = touchMeterService.getCharacteristic(UUID.fromString("0000aa72-0000-1000-8000-00805f9b34fb"));
                touchMeterEnableCharacteristic = touchMeterService.getCharacteristic(UUID.fromString("0000aa73-0000-1000-8000-00805f9b34fb"));
                touchMeterCommandCharacteristic = touchMeterService.getCharacteristic(UUID.fromString("0000aa74-0000-1000-8000-00805f9b34fb"));
                digimaticService = gatt.getService(UUID.fromString("0000aad0-0000-1000-8000-00805f9b34fb"));
                digimaticDataCharacteristic = digimaticService.getCharacteristic(UUID.fromString("0000aad1-0000-1000-8000-00805f9b34fb"));
                digimaticUnitCharacteristic = digimaticService.getCharacteristic(UUID.fromString("0000aad2-0000-1000-8000-00805f9b34fb"));
                digimaticEnableCharacteristic = digimaticService.getCharacteristic(UUID.fromString("0000aad3-0000-1000-8000-00805f9b34fb"));
                digimaticCommandCharacteristic = digimaticService.getCharacteristic(UUID.fromString("0000aad4-0000-1000-8000-00805f9b34fb"));
                powerSupplyDataCharacteristic = gatt.getService(UUID.fromString("0000aab0-0000-1000-8000-00805f9b34fb"))
                    .getCharacteristic(UUID.fromString("0000aab1-0000-1000-8000-00805f9b34fb"));
                dataSaveService = gatt.getService(UUID.fromString("0000aae0-0000-1000-8000-00805f9b34fb"));
                dataSaveCharacteristic = dataSaveService.getCharacteristic(UUID.fromString("0000aae8-0000-1000-8000-00805f9b34fb"));
                auxCharacteristicOne = dataSaveService.getCharacteristic(UUID.fromString("0000aae4-0000-1000-8000-00805f9b34fb"));
                dataSaveService.getCharacteristic(UUID.fromString("0000aae6-0000-1000-8000-00805f9b34fb"));
                dataSaveService.getCharacteristic(UUID.fromString("0000aae1-0000-1000-8000-00805f9b34fb"));
                dataSaveService.getCharacteristic(UUID.fromString("0000aae7-0000-1000-8000-00805f9b34fb"));
                dataSaveService.getCharacteristic(UUID.fromString("0000aae5-0000-1000-8000-00805f9b34fb"));
                dataSaveService.getCharacteristic(UUID.fromString("0000aae2-0000-1000-8000-00805f9b34fb"));
                auxCharacteristicTwo = dataSaveService.getCharacteristic(UUID.fromString("0000aae8-0000-1000-8000-00805f9b34fb"));
                // The version reads start 200 ms later through InitialReadTask, which re-checks
                // connection under the lock before using it.
                handler.postDelayed(new InitialReadTask(SensorGattHandler.this), 200L);
              }
            }
          }
        }
      });
    }
  }

  private static final String TAG = "DPLE";

  public BluetoothGattCharacteristic auxCharacteristicOne;
  public BluetoothGattCharacteristic auxCharacteristicTwo;
  /**
   * True while a scan for the sensor is running; cancelConnect uses it to decide whether the
   * scanner listener and the timeout must be undone.
   */
  public boolean connecting;
  public final Context context;
  /**
   * The open link, or null when there is none. It is read and written under this object's lock,
   * and each handler step returns early when it is null.
   */
  public GattManager.GattConnection connection;
  public BluetoothGattCharacteristic ledCharacteristic;
  /**
   * Stored by setLedColor so that writeLedColor can apply the colour again when setupSensor runs
   * on a new connection.
   */
  public int ledColor;
  public boolean ledDisabled;
  public final ConnectListener connectListener = new ConnectListener();
  public final ConnectTimeout connectTimeout = new ConnectTimeout();
  public BluetoothGattCharacteristic dataSaveCharacteristic;
  /**
   * Last reported button state. It starts false, so a first read showing the button released
   * reports nothing.
   */
  public boolean dataSaveButtonPressed;
  public BluetoothGattService dataSaveService;
  public BluetoothGattCharacteristic digimaticCommandCharacteristic;
  public BluetoothGattCharacteristic digimaticDataCharacteristic;
  public BluetoothGattCharacteristic digimaticEnableCharacteristic;
  public BluetoothGattService digimaticService;
  public BluetoothGattCharacteristic digimaticUnitCharacteristic;
  public final ServiceHost service;
  public final BluetoothDevice device;
  public final int deviceIndex;
  public final GattCallback gattCallback = new GattCallback();
  public final Handler handler;
  public BluetoothGattCharacteristic hwVersionCharacteristic;
  public final long timeoutMillis; // 15000
  public String hwVersion;
  public String swVersion;
  public final GattManager gattManager;
  public BluetoothGattCharacteristic powerSupplyDataCharacteristic;
  public Sensor sensor;
  public BluetoothGattCharacteristic swVersionCharacteristic;
  public BluetoothGattCharacteristic swRevisionCharacteristic;
  /**
   * Null until the first data value arrives, as touchMeterStatus is until the first status. A
   * touch meter reading is only sent once both are set; after that, each update of either sends
   * one built from the latest of both.
   */
  public Double touchMeterValue;
  public SensorReading.ReadingStatus touchMeterStatus;
  public BluetoothGattService touchMeterService;
  public BluetoothGattCharacteristic touchMeterCommandCharacteristic;
  public BluetoothGattCharacteristic touchMeterDataCharacteristic;
  public BluetoothGattCharacteristic touchMeterEnableCharacteristic;
  public BluetoothGattCharacteristic touchMeterStatusCharacteristic;

  /**
   * service and context both receive SensorService instances. The no-argument Handler binds to the
   * looper of the thread that calls this constructor, and every runnable this class posts runs
   * there.
   */
  public SensorGattHandler(int deviceIndex, BluetoothDevice device, SensorService service, SensorService context) {
    timeoutMillis = 15000L;
    this.deviceIndex = deviceIndex;
    this.device = device;
    this.service = service;
    this.context = context;
    handler = new Handler();
    gattManager = GattManager.instance;
  }

  /**
   * Undoes a running scan (listener, scan and timeout) only when connecting is set, then always
   * disconnects. It is used for failures during setup and for the connect timeout.
   */
  public final void cancelConnect() {
    if (connecting) {
      BluetoothScanner scanner = BluetoothScanner.instance;
      scanner.listeners.remove(connectListener);
      scanner.stopScan();
      handler.removeCallbacks(connectTimeout);
    }
    disconnect();
  }

  /**
   * Marks the sensor as disconnected on the handler thread and closes the GATT connection.
   */
  public final synchronized void disconnect() {
    // The sensor reset is posted, so it runs after the connection below has already been closed
    // and nulled. The listener receives the previous state together with the sensor, which is now
    // DISCONNECTED.
    handler.post(new Runnable() {
      @Override
      public final void run() {
        SensorService sensorService = (SensorService) service;
        final Sensor sensor = sensorService.sensors[deviceIndex];
        sensor.address = null;
        Sensor.ConnectionState state = sensor.state;
        sensor.state = Sensor.ConnectionState.DISCONNECTED;
        sensor.reading = null;
        sensor.batteryState = null;
        if (sensorService.listener != null) {
          sensorService.listener.onSensorStateChanged(sensor, state);
        }
        sensorService.removeConnection(deviceIndex);
      }
    });
    // Nulling connection makes every callback still queued on the handler skip its work.
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  /**
   * Dispatches on object identity against the stored characteristic fields, so it only recognises
   * objects from the latest service discovery. Each branch returns, and a characteristic that
   * matches none is ignored. It runs under the lock, and setupSensor is called while the lock is
   * held.
   */
  public final synchronized void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
    double d;
    if (connection == null) {
      return;
    }
    if (characteristic == hwVersionCharacteristic) {
      hwVersion = hwVersionCharacteristic.getStringValue(0);
      // Values are null-padded strings cut at the first NUL; a value that fills its field has
      // none and is kept whole.
      hwVersion = hwVersion.split("\0", 2)[0];
      Log.i(TAG, "got hw_version: " + hwVersion);
      return;
    }
    if (characteristic == swVersionCharacteristic) {
      swVersion = swVersionCharacteristic.getStringValue(0);
      swVersion = swVersion.split("\0", 2)[0];
      Log.i(TAG, "got sw_version: " + swVersion);
      return;
    }
    // The revision is the last of the three version reads that InitialReadTask issues. The posted
    // runnable copies hwVersion and swVersion as they stand when it runs.
    if (characteristic == swRevisionCharacteristic) {
      final String revision = swRevisionCharacteristic.getStringValue(0).split("\0", 2)[0];
      Log.i(TAG, "got sw_revision: " + revision);
      // The revision string also decides the sensor type stored on the Sensor; setupSensor derives
      // the type again from the same string.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          SensorService sensorService = (SensorService) service;
          Sensor sensor = sensorService.sensors[deviceIndex];
          sensor.sHwVersion = hwVersion;
          sensor.sSwVersion = swVersion;
          sensor.type = Sensor.typeFromName(sensorService, sensor.sSwRevision = revision);
          if (sensorService.listener != null) {
            sensorService.listener.onSensorIdentified(deviceIndex);
          }
        }
      });
      // setupSensor runs now, inside this call, so its CONNECTED state change reaches the listener
      // before the posted onSensorIdentified does.
      setupSensor(revision);
      return;
    }
    d = 0.0;
    if (characteristic == touchMeterDataCharacteristic || characteristic == touchMeterStatusCharacteristic) {
      if (characteristic == touchMeterDataCharacteristic) {
        try {
          // Unlike the digimatic and power values, an unparsable touch meter value becomes 0.0 and
          // is still reported once a status is known.
          touchMeterValue = Double.valueOf(touchMeterDataCharacteristic.getStringValue(0));
        } catch (NumberFormatException ex) {
          touchMeterValue = 0.0;
        }
        Log.i(TAG, "got touch_meter_data: " + touchMeterValue);
      } else {
        byte statusByte = touchMeterStatusCharacteristic.getValue()[0];
        // Status byte 0 means OK and 1 means ERROR; any other byte, for example 2 or -1, means
        // OUT.
        if (statusByte == 0) {
          touchMeterStatus = SensorReading.ReadingStatus.OK;
        } else if (statusByte == 1) {
          touchMeterStatus = SensorReading.ReadingStatus.ERROR;
        } else {
          touchMeterStatus = SensorReading.ReadingStatus.OUT;
        }
        Log.i(TAG, "got touch_meter_status: " + touchMeterStatus);
      }
      if (touchMeterValue != null && touchMeterStatus != null) {
        d = touchMeterValue;
        // When the strap type's kind is 1 the value is doubled, so a raw 1.25 is reported as 2.5.
        if (UnitSettings.kindOf(sensor.strapType) == 1) {
          d = 2 * d;
        }
        final SensorReading reading = new SensorReading(touchMeterStatus, d);
        Log.i(TAG, reading.toString());
        handler.post(new Runnable() {
          @Override
          public final void run() {
            ((SensorService) service).onSensorValue(deviceIndex, reading);
          }
        });
      }
      return;
    }
    // Battery values go only to the listener's onSensorInfo and are dropped when no listener is
    // set.
    if (characteristic == powerSupplyDataCharacteristic) {
      try {
        // An unparsable supply value is no battery level and is not reported.
        d = Double.parseDouble(powerSupplyDataCharacteristic.getStringValue(0));
      } catch (NumberFormatException nfe) {
        return;
      }
      Log.i(TAG, "got power_supply_data: " + d);
      final BatteryData data = new BatteryData(d);
      Log.i(TAG, data.toString());
      handler.post(new Runnable() {
        @Override
        public final void run() {
          SensorService sensorService = (SensorService) service;
          if (sensorService.listener != null) {
            sensorService.listener.onSensorInfo(deviceIndex, data);
          }
        }
      });
      return;
    }
    if (characteristic == dataSaveCharacteristic) {
      boolean buttonPressed;
      // Only a first byte of exactly 1 counts as pressed; 0 or any other byte counts as released.
      if (characteristic.getValue()[0] == 1) {
        buttonPressed = true;
      } else {
        buttonPressed = false;
      }
      Log.i(TAG, "got data_save_button: " + buttonPressed);
      // Only changes are reported, so repeated notifications of the same state send nothing.
      if (buttonPressed != dataSaveButtonPressed) {
        dataSaveButtonPressed = buttonPressed;
        Log.i(TAG, "button " + (buttonPressed ? "pressed" : "released"));
        final boolean pressed = buttonPressed;
        handler.post(new Runnable() {
          @Override
          public final void run() {
            SensorService sensorService = (SensorService) service;
            if (sensorService.listener != null) {
              sensorService.listener.onSaveButtonChanged(pressed);
            }
          }
        });
      }
      return;
    }
    // Values from the two aux characteristics are accepted and dropped. dataSaveCharacteristic is
    // tested earlier, so a characteristic that matches both is handled as the save button.
    if (characteristic == auxCharacteristicOne || characteristic == auxCharacteristicTwo) {
      return;
    }
    if (characteristic == digimaticDataCharacteristic) {
      try {
        // An unparsable digimatic value is no reading and is not reported.
        d = Double.valueOf(digimaticDataCharacteristic.getStringValue(0));
      } catch (NumberFormatException nfe) {
        return;
      }
      Log.i(TAG, "got digimatic_data: " + d);
      // Digimatic readings always carry status OK, since no status characteristic is read for
      // them.
      final SensorReading reading = new SensorReading(SensorReading.ReadingStatus.OK, d);
      handler.post(new Runnable() {
        @Override
        public final void run() {
          ((SensorService) service).onSensorValue(deviceIndex, reading);
        }
      });
      return;
    }
    if (characteristic == digimaticUnitCharacteristic) {
      // The unit is cut at the first NUL and trimmed, so "mm " followed by NUL padding gives "mm".
      final String unit = digimaticUnitCharacteristic.getStringValue(0).split("\0", 2)[0].trim();
      Log.i(TAG, "got digimatic_unit: " + unit);
      handler.post(new Runnable() {
        @Override
        public final void run() {
          SensorService sensorService = (SensorService) service;
          sensorService.sensors[deviceIndex].getClass();
          if (sensorService.listener != null) {
            sensorService.listener.onUnitChanged(unit, deviceIndex);
          }
        }
      });
      return;
    }
  }

  /**
   * Called from handleCharacteristic with the lock held and connection non-null. For each of the
   * type's characteristics it enables notifications, both locally through
   * setCharacteristicNotification and by a descriptor write. It then writes command 10 and enable
   * 1, and reads the current values so that the first results arrive without waiting for a
   * notification.
   */
  public final void setupSensor(String revision) {
    BluetoothGatt gatt = connection.gatt;
    BluetoothGattDescriptor descriptor;

    //led color
    writeLedColor();
    // The type comes from the revision string; DIGINIP and DIGINIP32H share the touch meter setup.
    Sensor.SensorType type = Sensor.typeFromName(context, revision);
    // 00002902 is the client characteristic configuration descriptor used to enable notifications
    if (type == Sensor.SensorType.DIGINIP || type == Sensor.SensorType.DIGINIP32H) {
      Log.e(TAG, "Sensor type: " + type);
      gatt.setCharacteristicNotification(this.touchMeterDataCharacteristic, true);
      descriptor = this.touchMeterDataCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatt.setCharacteristicNotification(touchMeterStatusCharacteristic, true);
      descriptor = this.touchMeterStatusCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatt.setCharacteristicNotification(dataSaveCharacteristic, true);
      descriptor = this.dataSaveCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatt.setCharacteristicNotification(powerSupplyDataCharacteristic, true);
      descriptor = this.powerSupplyDataCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      connection.writeCharacteristic(touchMeterCommandCharacteristic, new byte[]{10});
      connection.writeCharacteristic(touchMeterEnableCharacteristic, new byte[]{1});
      // The reads are issued after the command and enable writes. Their results come back through
      // onCharacteristicRead and handleCharacteristic, just as notifications do.
      connection.readCharacteristic(touchMeterDataCharacteristic);
      connection.readCharacteristic(touchMeterStatusCharacteristic);
      connection.readCharacteristic(powerSupplyDataCharacteristic);
      connection.readCharacteristic(dataSaveCharacteristic);
    } else if (type == Sensor.SensorType.DIGIMATIC) {
      Log.e(TAG, "Sensor.Type.DIGIMATIC");
      gatt.setCharacteristicNotification(digimaticDataCharacteristic, true);
      descriptor = this.digimaticDataCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatt.setCharacteristicNotification(powerSupplyDataCharacteristic, true);
      descriptor = this.powerSupplyDataCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatt.setCharacteristicNotification(dataSaveCharacteristic, true);
      descriptor = this.dataSaveCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      connection.writeCharacteristic(digimaticCommandCharacteristic, new byte[]{10});
      connection.writeCharacteristic(digimaticEnableCharacteristic, new byte[]{1});
      // Unlike the touch meter setup, no save button read is issued here, although its
      // notification is enabled above.
      connection.readCharacteristic(digimaticUnitCharacteristic);
      connection.readCharacteristic(digimaticDataCharacteristic);
      connection.readCharacteristic(powerSupplyDataCharacteristic);
    } else {
      Log.e(TAG, "Sensor.Type.IDK");
      // An unknown type closes the connection, and the sensor is not marked CONNECTED.
      cancelConnect();
      return;
    }
    // Only a recognised type reaches this point. The listener gets the previous state together
    // with the sensor, which is now CONNECTED.
    SensorService sensorService = (SensorService) this.service;
    Sensor sensor = sensorService.sensors[deviceIndex];
    Sensor.ConnectionState state = sensor.state;
    sensor.state = Sensor.ConnectionState.CONNECTED;
    if (sensorService.listener != null) {
      sensorService.listener.onSensorStateChanged(sensor, state);
    }
  }

  /**
   * Stores the colour even when there is no connection, so the next setupSensor writes it.
   */
  @Override
  public final void setLedColor(int color, boolean disabled) {
    ledColor = color;
    ledDisabled = disabled;
    writeLedColor();
  }

  /**
   * Does nothing without a connection or before the connection is marked ready, which
   * InitialReadTask does after service discovery.
   */
  public final void writeLedColor() {
    if (this.connection == null)
      return;
    if (!this.connection.ready)
      return;

    // 4-bit blue, green, red channels; all zero switches the LED off
    byte[] value = this.ledDisabled ? new byte[]{0, 0, 0}
        : new byte[]{(byte) (Color.blue(this.ledColor) >> 4), (byte) (Color.green(this.ledColor) >> 4), (byte) (Color.red(this.ledColor) >> 4)};
    // Each channel keeps its top four bits: colour 0xFF8040 has red 255, green 128 and blue 64,
    // and is written as {4, 8, 15} in blue, green, red order.
    this.connection.writeCharacteristic(this.ledCharacteristic, value);
  }
}
