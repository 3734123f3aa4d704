package config;

/**
 * Fixed layout and start-up flags of this build.
 */
public final class LayoutConfig {

	/** A way past the unlock check; never set. */
	public static final boolean bypassUnlock = false;

	/** Would replace live readings with fixed sample values. */
	public static final boolean demoMode = false;

	/** This app has the single-pane layout. */
	public static final boolean twoPane = false;
}
