package com.belnebex.android.tabletmeasure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.service.SensorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.fragments.Page;

/**
 * Starts the app's main activity as the launcher would, with its sensor service bound.
 */
public final class TestApp {

	/**
	 * Set by startMain and read by idle, page and clickButton, so startMain must run first in each
	 * test.
	 */
	public static Main main;
	public static SensorService service;

	/** Main past its first run (or on it), with every permission it asks for granted. */
	public static Main startMain(boolean firstRun) {
		Application app = RuntimeEnvironment.getApplication();
		// commit, not apply, so the flag is on disk before Main's setup reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run", firstRun).commit();
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
				android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_CONNECT,
				android.Manifest.permission.BLUETOOTH_SCAN);
		service = Robolectric.setupService(SensorService.class);
		// Register the binder before Main is built, so Main's bindService connects to this service
		// instance rather than a new one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), service.binder);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(app, Main.class));
		main = controller.setup().get();
		idle();
		return main;
	}

	public static void idle() {
		// Main-looper work may queue fragment transactions, so the looper is drained first.
		shadowOf(Looper.getMainLooper()).idle();
		main.getFragmentManager().executePendingTransactions();
	}

	/** The page on top of Main's content area. */
	public static Page page() {
		idle();
		return main.getTopmostFragment();
	}

	/** Clicks button n (1 to 5, from the left) of the button bar. */
	public static void clickButton(int n) {
		// n is 1-based: n = 1 clicks buttons[0].
		main.buttonBar.buttons[n - 1].view.performClick();
		idle();
	}
}
