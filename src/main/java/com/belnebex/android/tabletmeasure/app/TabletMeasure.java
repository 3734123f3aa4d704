/*
 * Sets up app-wide state at startup. It loads two typefaces from assets into static fields,
 * applies default preference values and opens the campaign database. It also creates an analytics
 * tracker and builds a one-line description of the app and device. Other code reaches the database
 * through getDatabase, which casts the application context to this class.
 */
package com.belnebex.android.tabletmeasure.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.belnebex.android.tabletmeasure.R;

import app.data.CampaignDatabase;

public class TabletMeasure extends Application {

    public CampaignDatabase database;
    public Tracker tracker;
    public String deviceInfo;

    /**
     * These static typefaces are null until onCreate runs; ButtonViewHolder reads primaryTypeface
     * when it is built.
     */
    public static Typeface primaryTypeface;
    public static Typeface digitalTypeface;

    public static CampaignDatabase getDatabase(Context context) {
        return ((TabletMeasure)context.getApplicationContext()).database;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        primaryTypeface = Typeface.createFromAsset(getAssets(), "fonts/BNKGOTHL.TTF");
        digitalTypeface = Typeface.createFromAsset(getAssets(), "fonts/digital-7-mono.ttf");

        // With readAgain false, defaults are written only if they have never been applied before,
        // so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        database = new CampaignDatabase(this);

        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);

        // On lookup failure deviceInfo stays null, so readers must handle a missing value.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The string is the app label, then " Android v" and the package version name, then "
            // on " followed by the manufacturer, the model and the OS release.
            deviceInfo = getString(info.applicationInfo.labelRes)
                    + " Android v" + info.versionName
                    + " on " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException ignored) { }
    }
}
