package app.analytics;

import app.config.Settings;

/**
 * Sends a tracker's events under the platform's settings while enabled.
 */
public final class Dispatcher {

    public final TrackerBase tracker;
    public final Settings settings;
    /**
     * Starts false, so a new dispatcher stays disabled until something sets this field.
     */
    public boolean enabled;

    public Dispatcher(TrackerBase tracker, Settings settings) {
        this.tracker = tracker;
        this.settings = settings;
    }
}
