package app.data;

/**
 * Maps the app's 1-based numbers (page ids, button numbers, file categories, strap types) onto
 * the 0-based kinds that the switches use.
 */
public final class UnitSettings {

	/**
	 * Page id or button number n gives kind n - 1: page 2, the monitor, is kind 1. File category 1
	 * (audio memo) gives kind 0, 2 (data history) 1, 3 (campaign) 2, 4 (dataset) 3; strap type
	 * SENS27 gives 0 and SENS46, the doubled strap, 1.
	 */
	public static int kindOf(int n) {
		// The input is not range-checked: every n maps one lower, so 0 gives -1 and 5 gives 4.
		return n - 1;
	}

	/** The button numbers 1 to n, from the left. */
	public static int[] buttonKinds(int n) {
		// Gives the 1-based numbers, not kinds: n = 3 gives {1, 2, 3}. A negative n throws
		// NegativeArraySizeException.
		int[] kinds = new int[n];
		for (int i = 0; i < n; i++) {
			kinds[i] = i + 1;
		}
		return kinds;
	}
}
