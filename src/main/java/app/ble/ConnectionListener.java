package app.ble;

/**
 * A sensor's live connection as the service holds it: the LED settings reach the sensor through it.
 */
public interface ConnectionListener {
    /**
     * Both settings travel in one call, so color and disabled state reach the sensor together.
     */
    void setLedColor(int color, boolean disabled);
}
