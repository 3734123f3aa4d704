/*
 * Handles the click on a Splash dialog button. On Android 12 and later, if the checked permission
 * is missing, the splash activity just finishes. Otherwise the default Bluetooth adapter is
 * switched on and dialog 1 is shown. A SplashDismissTask is then posted on the splash handler to
 * run after 5000 ms.
 */
package app.tasks;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belnebex.android.tabletmeasure.activities.Splash;

import permission.PermissionChecker;

public final class BluetoothEnableListener implements DialogInterface.OnClickListener {

	public final Splash splash;

	public BluetoothEnableListener(final Splash splash) {
		this.splash = splash;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Android 12+ needs the permission before the adapter can be switched on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& PermissionChecker.checkSelfPermission(splash) != PackageManager.PERMISSION_GRANTED) {
			splash.finish();
		} else {
			BluetoothAdapter.getDefaultAdapter().enable();
			splash.showDialog(1);
			splash.handler.postDelayed(new SplashDismissTask(splash), 5000L);
		}
	}

}
