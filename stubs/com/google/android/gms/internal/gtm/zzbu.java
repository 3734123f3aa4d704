// Stand-in for Google Play services' com.google.android.gms.internal.gtm.zzbu (not served by any
// registry): base of the analytics components, bound to the platform context.
package com.google.android.gms.internal.gtm;

import app.analytics.AnalyticsTracker;

public abstract class zzbu {

    private final zzbx platform;

    public zzbu(zzbx platform) {
        this.platform = platform;
    }

    /** Initialises the component. */
    public abstract void zzd();

    public final AnalyticsTracker zzp() {
        return platform.zzp();
    }
}
