/*
 * Base tracker state: takes the event store and settings from the platform tracker, rejects a null
 * store, and creates an enabled Dispatcher bound to this instance.
 */
package app.analytics;

import com.google.android.gms.internal.gtm.zzbx;

import java.util.ArrayList;

import app.config.Settings;
import app.util.Checks;

public class TrackerBase {

    public final Dispatcher dispatcher;
    public final EventStore store;
    public boolean initialized;
    public final zzbx platformTracker;
    public final ArrayList listeners = new ArrayList();

    public TrackerBase(zzbx platformTracker) {
        EventStore eventStore = platformTracker.zzd();
        Settings settings = platformTracker.zzr();

        Checks.checkNotNull(eventStore);
        store = eventStore;
        // this is handed to Dispatcher while platformTracker is still unassigned.
        Dispatcher dispatcher = new Dispatcher(this, settings);
        dispatcher.enabled = true;
        this.dispatcher = dispatcher;

        this.platformTracker = platformTracker;
    }
}
