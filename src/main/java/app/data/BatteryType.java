package app.data;

public enum BatteryType {
	/**
	 * Five voltage thresholds per battery type, in the order listed for each constant.
	 */
	ALKALINE(new double[] { 1.6, 1.43, 1.26, 1.10, 0.90 } ),
	NIMH_CDNI(new double[] { 1.6, 1.43, 1.26, 1.10, 1.00 } ),
	CR2032_LIHI(new double[] { 0.0, 2.4, 2.6, 2.8, 3.2 } );

	public final double[] voltages;

	private BatteryType(double[] voltages) {
		this.voltages = voltages;
	}
}
