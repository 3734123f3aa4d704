/*
 * Reproduces an app start as a user would see it. start() resolves the launcher intent, checks
 * that it targets Splash, sets Splash up, taps its screen and answers a pending permission
 * request. It then builds whichever activity Splash asked to start, after binding a SensorService
 * set up by Robolectric. Last, it prints every visible text on the landed screen and, if a path is
 * given, draws the screen to a PNG. The two tests differ only in the stored unlocked preference,
 * which decides whether the start lands on Unlocker or on Main showing the registration fragment.
 */
package com.belnebex.android.tabletmeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.activities.Splash;
import com.belnebex.android.tabletmeasure.activities.Unlocker;
import com.belnebex.android.tabletmeasure.service.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.fragments.RegisterFragment;

/**
 * The README's start command: the launcher activity (Splash) as a user starts it, followed to the
 * screen it opens; prints that screen's activity and texts and writes its picture to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Starts Splash, touches it, allows Bluetooth, starts the activity it opens and pictures it. */
	private static Activity start(String picture) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so it has a laid-out window
		// to touch.
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

		View screen = splash.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at the centre of the screen stands for the user's tap.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
		// Bluetooth is off on a fresh tablet: the user allows the connect permission it asks for.
		if (shadowOf(splash).getLastRequestedPermission() != null) {
			// The permission is granted in the shadow application before the result is delivered,
			// so Splash finds it both granted and reported.
			shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
			splash.onRequestPermissionsResult(0, new String[] { android.Manifest.permission.BLUETOOTH_CONNECT },
					new int[] { PackageManager.PERMISSION_GRANTED });
		}
		// By now Splash must have started another activity and must be finishing.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());

		// Main binds the sensor service, which Robolectric does not start by itself.
		SensorService service = Robolectric.setupService(SensorService.class);
		// Binding to SensorService hands back this service's binder, so the landed activity gets a
		// working service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), service.binder);
		// The class comes from the intent Splash sent, so the same code handles Unlocker and Main.
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity landed = Robolectric.buildActivity(type, next).setup().get();
		// Idling the main looper lets posted work finish before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		View decor = landed.getWindow().getDecorView();
		ArrayList<String> texts = new ArrayList<>();
		collectTexts(decor, texts);
		System.out.println("Landed on " + type.getSimpleName() + "; the screen shows:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		if (picture == null) {
			return landed;
		}
		// createBitmap rejects a zero width or height, so each side is at least one pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(picture);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
		return landed;
	}

	private static void collectTexts(View view, ArrayList<String> texts) {
		// An invisible or gone view is skipped along with its whole subtree, so only what the user
		// can see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			texts.add(((TextView)view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				collectTexts(((ViewGroup)view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void freshInstallLandsOnTheUnlocker() throws Exception {
		// With no unlocked preference, the start ends on the unlocker screen, and its picture is
		// written.
		assertTrue(start("target/start.png") instanceof Unlocker);
	}

	@Test
	public void unlockedFirstRunLandsOnRegistration() throws Exception {
		// The unlocked flag is committed before the start, so Splash already sees it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("unlocked", true).commit();
		Activity landed = start(null);
		assertTrue(landed instanceof Main);
		// On a first run after unlocking, Main's topmost fragment is the registration page.
		assertTrue(((Main)landed).getTopmostFragment() instanceof RegisterFragment);
	}
}
