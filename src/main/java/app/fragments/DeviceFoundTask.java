/*
 * Adds one Bluetooth device to the select-sensor list when run. It skips devices that Sensor
 * rejects and any address already in foundDevices. The display string and the device are appended
 * together, so a list position still maps to foundDevices.
 */
package app.fragments;

import android.bluetooth.BluetoothDevice;

import app.data.Sensor;

public final class DeviceFoundTask implements Runnable {

  private final SelectSensorFragment fragment;
  private final BluetoothDevice device;

  public DeviceFoundTask(SelectSensorFragment fragment, BluetoothDevice device) {
    this.fragment = fragment;
    this.device = device;
  }

  @Override
  public void run() {
    if (!Sensor.isSupportedDevice(device)) {
      return;
    }

    // check if already in list
    String address = device.getAddress();
    for (BluetoothDevice dev : fragment.foundDevices) {
      if (dev.getAddress().equals(address)) {
        return;
      }
    }

    fragment.deviceAdapter.add(device.getName() + "\n" + device.getAddress());
    fragment.foundDevices.add(device);
  }
}
