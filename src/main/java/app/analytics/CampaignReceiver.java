package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Checks;

import com.google.android.gms.internal.gtm.zzfu;

public final class CampaignReceiver extends BroadcastReceiver {
  /** Cached result of {@link #isCampaignReceiverEnabled}. */
  static Boolean campaignReceiverEnabled = null;

  /**
   * Returns whether the campaign tracking receiver is enabled; the first lookup is cached.
   *
   * @param context for context.
   */
  public static boolean isCampaignReceiverEnabled(Context context) {
    Checks.checkNotNull(context);

    // After the first lookup the cached value is returned even if the receiver's state changes
    // later.
    if (campaignReceiverEnabled != null) {
      return campaignReceiverEnabled;
    }
    boolean retval =
        zzfu.zzi(context, "com.google.android.gms.analytics.CampaignTrackingReceiver", true);
    campaignReceiverEnabled = retval;
    return retval;
  }

  /** Install-referrer broadcasts carry campaign data that this app does not track: nothing to do. */
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
