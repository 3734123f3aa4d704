/*
 * Immutable holder for one battery voltage reading, which toString prints with a label.
 */
package app.data;

public final class BatteryData {
	public final double voltage;

	public BatteryData(double voltage) {
		this.voltage = voltage;
	}

	@Override
	public final String toString() {
		return "battery data: " + voltage;
	}
}
