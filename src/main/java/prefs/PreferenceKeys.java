package prefs;

/**
 * The per-sensor preference keys and their defaults.
 */
public final class PreferenceKeys {

	/** Default colours, one per sensor index. */
	private static final int[] DEFAULT_COLORS = { 0xff2196f3, 0xffff9800 };

	/** The saved device address of sensor i. */
	public static String addressKey(int i) {
		return Prefs.key("sensor_address_", i);
	}

	/** The colour of sensor i, shown on its view and sent to its LED. */
	public static String colorKey(int i) {
		return Prefs.key("sensor_color_", i);
	}

	/** The LED-off switch of sensor i. */
	public static String ledDisabledKey(int i) {
		return Prefs.key("sensor_led_off_", i);
	}

	/** The default colour for a per-sensor key, chosen by the sensor index at the key's end. */
	public static int defaultColor(String key) {
		// Takes the index after the last underscore: "sensor_color_3" gives 3, and 3 % 2 picks
		// 0xffff9800. A non-numeric end throws NumberFormatException.
		int i = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
		return DEFAULT_COLORS[i % DEFAULT_COLORS.length];
	}
}
