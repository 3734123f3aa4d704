/*
 * Posted on the splash handler after Bluetooth is enabled; it removes dialog 1 and then opens the
 * next screen.
 */
package app.tasks;

import com.belnebex.android.tabletmeasure.activities.Splash;

public final class SplashDismissTask implements Runnable {

	public final Splash splash;

	public SplashDismissTask(final Splash splash) {
		this.splash = splash;
	}

	@Override
	public final void run() {
		splash.removeDialog(1);
		splash.openNextScreen();
	}

}
