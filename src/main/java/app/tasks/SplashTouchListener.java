/*
 * Touch handler for a splash view: any touch triggers the splash Bluetooth check, and returning
 * false leaves the event unconsumed for other handlers.
 */
package app.tasks;

import android.view.MotionEvent;
import android.view.View;

import com.belnebex.android.tabletmeasure.activities.Splash;

public final class SplashTouchListener implements View.OnTouchListener {

	public final Splash splash;

	public SplashTouchListener(final Splash splash) {
		this.splash = splash;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		splash.checkBluetooth();
		return false;
	}
}
