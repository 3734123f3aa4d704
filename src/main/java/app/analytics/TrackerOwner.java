package app.analytics;

import com.google.android.gms.internal.gtm.zzbx;

/**
 * Owns a lifecycle tracker, the one the shared activity set holds while it is active.
 */
public final class TrackerOwner {

    public final LifecycleTracker lifecycle;

    public TrackerOwner(zzbx platform) {
        // The tracker receives this owner before the lifecycle field is assigned.
        lifecycle = new LifecycleTracker(this, platform);
    }
}
