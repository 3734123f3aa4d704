package app.analytics;

/**
 * Owns a lifecycle tracker, the one the shared activity set holds while it is active.
 */
public final class TrackerOwner {

    public LifecycleTracker lifecycle;
}
