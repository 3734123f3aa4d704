/*
 * Adds its owner's lifecycle entry to the shared AnalyticsTracker set while it is active or has a
 * send time, and removes it otherwise; the first addition under an Application context also
 * registers activity lifecycle callbacks.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.internal.gtm.zzbu;
import com.google.android.gms.internal.gtm.zzbx;

public final class LifecycleTracker extends zzbu {

  public final TrackerOwner owner;
  public boolean active;
  public int hitCount;
  public boolean sent;
  public long lastHitTime;
  public long lastSentTime = -1L;

  public LifecycleTracker(TrackerOwner owner, zzbx context) {
    super(context);
    this.owner = owner;
  }

  @Override
  public final void zzd() {
  }

  public final void updateRegistration() {
    // lastSentTime starts at -1, so a tracker that is inactive and has never set it takes the
    // removal branch.
    if (lastSentTime >= 0 || active) {
      AnalyticsTracker analyticsTracker = zzp();
      analyticsTracker.activities.add(owner.lifecycle);
      Context context = analyticsTracker.platformTracker.zza();
      if (context instanceof Application) {
        Application application = (Application) context;
        // The flag lives on the shared tracker, so callbacks are registered once no matter how
        // many owners call this; a non-Application context skips registration.
        if (!analyticsTracker.callbacksRegistered) {
          application.registerActivityLifecycleCallbacks(new LifecycleCallbacks(analyticsTracker));
          analyticsTracker.callbacksRegistered = true;
        }
      }
    } else {
      zzp().activities.remove(owner.lifecycle);
    }
  }
}
