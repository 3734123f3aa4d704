/*
 * Keeps a hitCount on each lifecycle tracker held in the analytics tracker's activities set: each
 * started activity adds one and each stopped activity takes one away. The other lifecycle
 * callbacks do nothing.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities on every lifecycle tracker registered with the analytics tracker.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

  public final AnalyticsTracker tracker;

  public LifecycleCallbacks(AnalyticsTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // The set is read afresh at each callback, so only the trackers in it at that moment change.
    // Every element must be a LifecycleTracker, or the cast throws ClassCastException.
    for (Object lifecycleTracker : tracker.activities) {
      ((LifecycleTracker) lifecycleTracker).hitCount++;
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    for (Object lifecycleTracker : tracker.activities) {
      ((LifecycleTracker) lifecycleTracker).hitCount--;
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
