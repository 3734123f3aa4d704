/*
 * Dialog button handler that closes the splash activity by finishing it, with no other action,
 * whichever button was pressed.
 */
package app.tasks;

import android.content.DialogInterface;

import com.belnebex.android.tabletmeasure.activities.Splash;

public final class SplashExitListener implements DialogInterface.OnClickListener {

	public final Splash splash;

	public SplashExitListener(final Splash splash) {
		this.splash = splash;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		splash.finish();
	}

}
