// Stand-in for Google Play services' com.google.android.gms.internal.gtm.zzbx (not served by any
// registry): the analytics platform context, holding the app context, the event store, the
// settings and the one analytics tracker.
package com.google.android.gms.internal.gtm;

import android.content.Context;

import app.analytics.AnalyticsTracker;
import app.analytics.EventStore;
import app.config.Settings;

public class zzbx {

    private final Context context;
    private final EventStore store = new EventStore();
    private final Settings settings = new Settings();
    private AnalyticsTracker analytics;

    public zzbx(Context context) {
        this.context = context;
    }

    public final Context zza() {
        return context;
    }

    public final EventStore zzd() {
        return store;
    }

    public final Settings zzr() {
        return settings;
    }

    public final AnalyticsTracker zzp() {
        if (analytics == null) {
            analytics = new AnalyticsTracker(this);
        }
        return analytics;
    }
}
