/*
 * Shows a five-frame splash animation, then sends the user on once Bluetooth is settled. onCreate
 * starts the frame loop, a 3-second delayed task and a touch listener. checkBluetooth, guarded by
 * navigated so it acts once, cancels the pending callbacks. It goes straight on when there is no
 * adapter or the adapter is already on. Otherwise it asks with a dialog below Android 12, or
 * requests BLUETOOTH_CONNECT and enables the adapter once that is granted. openNextScreen picks
 * Main or Unlocker from the stored unlocked flag and closes the splash.
 */
package com.belnebex.android.tabletmeasure.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import app.tasks.BluetoothEnableListener;
import app.tasks.SplashExitListener;
import app.tasks.SplashRunnable;
import app.tasks.SplashTouchListener;

import config.LayoutConfig;

import permission.PermissionChecker;

import compat.PermissionRequestHook;

public class Splash extends Activity {
    public ImageView splashImage;
    /**
     * Index of the next frame to show; reset to 0 in onCreate and advanced by ImageCycler until it
     * reaches FRAMES.length.
     */
    public int frameIndex;
    /**
     * Set by the first checkBluetooth call so that any later call returns at once without
     * navigating a second time.
     */
    public boolean navigated;
    public final Handler handler = new Handler();

    public static final int FRAMES[] = new int[]{
            R.drawable.splash_0,
            R.drawable.splash_1,
            R.drawable.splash_2,
            R.drawable.splash_3,
            R.drawable.splash_4};
    /**
     * 1500 ms / 6 gives 250 ms between frames, so the five frames appear at 0, 250, 500, 750 and
     * 1000 ms.
     */
    private static final int FPS = 6;

    public final SplashRunnable timeoutTask = new SplashRunnable(this);
    public final ImageCycler frameTicker = new ImageCycler();

    private final class ImageCycler implements Runnable {
        @Override
        public final void run() {
            splashImage.setBackgroundResource(FRAMES[frameIndex]);
            // Reposts only while frames remain; after the fifth frame frameIndex is 5 and the last
            // image stays on screen.
            if (++frameIndex < FRAMES.length) {
                splashImage.postDelayed(this, 1500L / FPS);
            }
        }
    }

    public final void openNextScreen() {
        TabletMeasure application = (TabletMeasure) getApplication();
        // Read with a false default, so a fresh install goes to Unlocker until UnlockTask stores
        // true under the same key.
        boolean isUnlocked = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("unlocked", false);
        Intent intent = new Intent(this, isUnlocked || LayoutConfig.bypassUnlock ? Main.class : Unlocker.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing Back in the next screen
        // does not return here.
        finish();
    }

    public final void checkBluetooth() {
        if (navigated) {
            return;
        }

        navigated = true;

        // splashImage is null when onCreate took the bypass path without inflating the layout.
        if (splashImage != null) {
            splashImage.removeCallbacks(frameTicker);
            splashImage.removeCallbacks(timeoutTask);
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // A device with no adapter at all counts as not needing Bluetooth and goes straight to the
        // next screen.
        boolean needsBluetooth = btAdapter != null && !btAdapter.isEnabled();

        if (!needsBluetooth) {
            openNextScreen();
            return;
        }

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12, so older versions just
        // ask the user through dialog 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            showDialog(0);
            return;
        }

        if (PermissionChecker.checkSelfPermission(this) != PackageManager.PERMISSION_GRANTED) {
            String permissions[] = new String[]{"android.permission.BLUETOOTH_CONNECT"};
            if (this instanceof PermissionRequestHook) {
                ((PermissionRequestHook) this).prepareRequest();
            }
            // Request code 0 is the only one onRequestPermissionsResult acts on; the flow
            // continues there.
            requestPermissions(permissions, 0);
            return;
        }

        // Already granted: the adapter is switched on as after a fresh grant.
        btAdapter.enable();
        openNextScreen();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // With bypassUnlock the splash is skipped entirely, and openNextScreen then always picks
        // Main.
        if (LayoutConfig.bypassUnlock) {
            openNextScreen();
            return;
        }
        navigated = false;

        View layout = getLayoutInflater().inflate(R.layout.activity_splash, null);
        setContentView(layout);
        splashImage = findViewById(R.id.activity_splash_img);

        frameIndex = 0;
        // Calling run directly shows frame 0 at once and schedules the remaining frames.
        frameTicker.run();
        layout.postDelayed(timeoutTask, 3000L);
        layout.setOnTouchListener(new SplashTouchListener(this));
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        switch (id) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.splash_dialog_bluetooth_title);
                builder.setMessage(R.string.splash_dialog_bluetooth_message);
                builder.setPositiveButton(android.R.string.ok, new BluetoothEnableListener(this));
                builder.setNegativeButton(android.R.string.cancel, new SplashExitListener(this));
                return builder.create();
            }

            case 1: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Not cancelable, so Back cannot dismiss it while Bluetooth is being switched on.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.splash_enabling_bluetooth));
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0) {
            return;
        }
        // The grant is rechecked through PermissionChecker rather than read from grantResults; a
        // denial finishes the activity without opening another screen.
        final boolean granted = PermissionChecker.checkSelfPermission(this) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            BluetoothAdapter.getDefaultAdapter().enable();
            openNextScreen();
        } else {
            finish();
        }
    }
}
