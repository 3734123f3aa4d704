// Stand-in for Google Play services' com.google.android.gms.internal.gtm.zzfu (not served by any
// registry): package-manager lookups for the analytics code.
package com.google.android.gms.internal.gtm;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class zzfu {

    /** Whether the app declares the receiver class enabled (and exported, if requireExported). */
    public static boolean zzi(Context context, String className, boolean requireExported) {
        try {
            ActivityInfo info = context.getPackageManager()
                    .getReceiverInfo(new ComponentName(context, className), 0);
            return info != null && info.enabled && (!requireExported || info.exported);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
