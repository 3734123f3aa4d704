// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not served
// by any registry): the entry point that hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /** A new tracker; its configuration resource (tracker.xml) is not read by this stand-in. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
