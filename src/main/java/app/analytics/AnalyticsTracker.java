/*
 * Tracker state built on TrackerBase: a set of lifecycle entries, a flag for whether activity
 * callbacks are registered, and a class-wide queue of runnables that dispatchPending drains a
 * single time.
 */
package app.analytics;

import com.google.android.gms.internal.gtm.zzbx;

import java.util.ArrayList;
import java.util.HashSet;

public final class AnalyticsTracker extends TrackerBase {

    public final HashSet activities = new HashSet();
    public boolean callbacksRegistered;
    public boolean paused;
    public boolean initialized2;
    public static ArrayList pendingRunnables = new ArrayList();

    public AnalyticsTracker(zzbx platformTracker) {
        super(platformTracker);
    }

    /**
     * Runs each queued runnable under the class lock, then sets the queue to null, so later calls
     * find null and skip the loop.
     */
    public static void dispatchPending()
    {
        synchronized (AnalyticsTracker.class)
        {
            ArrayList runnables = pendingRunnables;
            if (runnables != null) {
                for (Object runnable : runnables) {
                    ((Runnable) runnable).run();
                }
                pendingRunnables = null;
            }
        }
    }
}
