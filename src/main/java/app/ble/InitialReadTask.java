package app.ble;

/**
 * Issues the initial version reads after service discovery.
 */
public final class InitialReadTask implements Runnable {
  public final SensorGattHandler connection;

  public InitialReadTask(SensorGattHandler paramSensorGattHandler) {
    connection = paramSensorGattHandler;
  }

  @Override
  public final void run() {
    // Locks the handler so the connection cannot be cleared partway through the queued reads.
    synchronized (connection) {
      if (connection.connection == null)
        return;
      connection.connection.markReady();
      connection.connection.readCharacteristic(connection.hwVersionCharacteristic);
      connection.connection.readCharacteristic(connection.swVersionCharacteristic);
      connection.connection.readCharacteristic(connection.swRevisionCharacteristic);
    }
  }
}
