/*
 * Checks that an active owner's lifecycle tracker counts a running activity. Once registration is
 * updated, starting an activity should raise hitCount to 1, and stopping it should bring the count
 * back to 0.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.internal.gtm.zzbx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackerTest {

    @Test
    public void activeOwnersTrackerCountsAnActivityThatStartsAndStops() {
        TrackerOwner owner = new TrackerOwner(new zzbx(RuntimeEnvironment.getApplication()));
        // The flag is set before registration is updated, so the update runs with the owner
        // already active.
        owner.lifecycle.active = true;
        owner.lifecycle.updateRegistration();

        // The activity is built only after registration, so its start callback reaches the
        // tracker.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(1, owner.lifecycle.hitCount);
        activity.stop();
        assertEquals(0, owner.lifecycle.hitCount);
    }
}
