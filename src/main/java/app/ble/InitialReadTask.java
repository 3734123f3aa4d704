/*
 * Runs on the handler after service discovery. Under the handler's lock, and only while a
 * connection still exists, it marks the connection ready. It then requests the hardware version,
 * the software version and the revision, with the revision last.
 */
package app.ble;

public final class InitialReadTask implements Runnable {
  public final SensorGattHandler gattHandler;

  public InitialReadTask(SensorGattHandler gattHandler) {
    this.gattHandler = gattHandler;
  }

  @Override
  public final void run() {
    synchronized (gattHandler) {
      if (gattHandler.connection == null)
        return;
      gattHandler.connection.markReady();
      gattHandler.connection.readCharacteristic(gattHandler.hwVersionCharacteristic);
      gattHandler.connection.readCharacteristic(gattHandler.swVersionCharacteristic);
      gattHandler.connection.readCharacteristic(gattHandler.swRevisionCharacteristic);
    }
  }
}
