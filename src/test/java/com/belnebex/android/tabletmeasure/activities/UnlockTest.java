/*
 * Tests the start of the app up to and past the unlock. The Unlocker's Bluetooth LE scan callback
 * is fed devices directly: one named HEADSET is ignored, and one named DIGINIP 1234 sets the
 * unlocked flag, stores its address, opens Main and stops the scan. When the adapter is off,
 * Splash asks for BLUETOOTH_CONNECT. A refusal finishes Splash, while a grant, whether given now
 * or earlier, switches the adapter on and opens Unlocker. When RECORD_AUDIO needs a rationale,
 * Unlocker shows a dialog naming it.
 */
package com.belnebex.android.tabletmeasure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import com.belnebex.android.tabletmeasure.R;

/**
 * The start behind the unlock check: Splash's Bluetooth check, and the Unlocker's scan.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static BluetoothDevice device(String address, String name) {
		// The device's name is set on its shadow, so the scan callback reads the name given here.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The class of the next screen the activity opened, passing over the permission request. */
	private static String nextScreen(Activity activity) {
		Intent intent;
		// Each call removes the next recorded start intent. Intents whose class lies outside the
		// app package are skipped, such as the one recorded for a permission request. Null means
		// none is left.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.belnebex.")) {
				return intent.getComponent().getClassName();
			}
		}
		return null;
	}

	@Test
	public void unlockerTakesOnlyASupportedSensor() {
		// Every permission is granted, so Unlocker can begin scanning at setup.
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
				android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_CONNECT,
				android.Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<Unlocker> controller = Robolectric.buildActivity(Unlocker.class).setup();
		Unlocker unlocker = controller.get();
		// The scan callback that Unlocker registered with the shadow adapter. Calling it stands
		// for a device being found.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();

		// Signal strength -40 and an empty scan record, so only the name differs between the two
		// devices.
		scan.onLeScan(device("00:11:22:33:44:01", "HEADSET"), -40, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("unlocked", false));
		assertFalse(unlocker.isFinishing());
		assertNull(nextScreen(unlocker));

		scan.onLeScan(device("00:11:22:33:44:02", "DIGINIP 1234"), -40, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("unlocked", false));
		// The accepted device's address is kept under slot 0.
		assertEquals("00:11:22:33:44:02", prefs.getString("sensor_address_0", null));
		assertEquals(Main.class.getName(), nextScreen(unlocker));
		assertTrue(unlocker.isFinishing());
		// No scan callbacks remain, so the accepted device also stopped the scan.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		controller.destroy();
	}

	@Test
	public void splashAsksForBluetoothConnectWhenTheAdapterIsOff() {
		String[] connect = { android.Manifest.permission.BLUETOOTH_CONNECT };

		// refused: the app closes
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Moves the main looper's clock on by 3 s, so that work Splash posted with a delay runs
		// and makes its permission request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(connect[0], shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
		// The shadow is updated before the result callback, so any permission check inside Splash
		// sees the denial.
		shadowOf(app).denyPermissions(connect);
		splash.onRequestPermissionsResult(0, connect, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(splash.isFinishing());
		assertNull(nextScreen(splash));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// granted: the adapter is switched on and the start goes on, to the locked Unlocker
		splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(app).grantPermissions(connect);
		splash.onRequestPermissionsResult(0, connect, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Nothing in this test set the unlocked flag, so the start goes to Unlocker and not to
		// Main.
		assertEquals(Unlocker.class.getName(), nextScreen(splash));

		// granted before: the adapter is switched on without asking
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(Unlocker.class.getName(), nextScreen(splash));
	}

	@Test
	public void unlockerExplainsADeniedPermissionWithItsOwnText() {
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
		// RECORD_AUDIO is the one permission left ungranted above, and it is flagged to need a
		// rationale.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO, true);

		Robolectric.buildActivity(Unlocker.class).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the intro text, a blank line, a bullet line with the permission's short
		// name, and then the text specific to that permission.
		assertEquals(app.getString(R.string.pr_s) + "\n\n \u2022 RECORD_AUDIO\n" + app.getString(R.string.pr_r7),
				shadowOf(dialog).getMessage().toString());
	}
}
