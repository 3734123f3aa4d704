/*
 * Runnable that only asks the splash activity to run its Bluetooth check when executed.
 */
package app.tasks;

import com.belnebex.android.tabletmeasure.activities.Splash;

public final class SplashRunnable implements Runnable {

	public final Splash splash;

	public SplashRunnable(final Splash splash) {
		this.splash = splash;
	}

	@Override
	public final void run() {
		splash.checkBluetooth();
	}

}
