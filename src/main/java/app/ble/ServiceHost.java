package app.ble;

/**
 * The service that owns the sensor connections (SensorService).
 */
public interface ServiceHost {
}
