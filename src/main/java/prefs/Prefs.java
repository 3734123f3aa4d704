package prefs;

/**
 * Builds per-sensor preference keys.
 */
public final class Prefs {

	/** The key for one sensor: the prefix followed by the sensor id, e.g. "sensor_formula_1". */
	public static String key(String prefix, int id) {
		// No separator is added, so the prefix must end with its own underscore.
		return prefix + id;
	}
}
