package app.data;

public enum BatteryType {
	/**
	 * Five voltage thresholds per battery type, ascending: at or below the first the battery is
	 * empty, above the fourth it is full.
	 */
	ALKALINE(new double[] { 0.90, 1.10, 1.26, 1.43, 1.6 } ),
	NIMH_CDNI(new double[] { 1.00, 1.10, 1.26, 1.43, 1.6 } ),
	CR2032_LIHI(new double[] { 0.0, 2.4, 2.6, 2.8, 3.2 } );

	public final double[] voltages;

	private BatteryType(double[] voltages) {
		this.voltages = voltages;
	}
}
