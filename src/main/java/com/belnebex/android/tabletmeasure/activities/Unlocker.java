/*
 * Asks for the runtime permissions the app needs, then scans for Bluetooth sensors until a
 * supported one is found. onCreate picks a permission list for the Android version and passes it
 * to ensurePermissions, with a parallel list of title strings. When that returns true, scanning
 * starts at once; otherwise it starts from onRequestPermissionsResult once every result is
 * granted. Each found device goes to UnlockTask on the UI thread, which clears scanning, stops the
 * scan and leaves for Main. onDestroy stops any scan still running and unregisters the listener.
 */
package com.belnebex.android.tabletmeasure.activities;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.belnebex.android.tabletmeasure.R;

import app.tasks.PermissionActivity;

import app.ble.BluetoothScanner;

public class Unlocker extends PermissionActivity {
    public final static int REQUEST_CODE = 0;
    /**
     * Shared with UnlockTask: true from startScan until the first supported device or onDestroy
     * clears it, so only one device unlocks.
     */
    public boolean scanning;
    public BluetoothScanner scanner;

    public final ScanListener deviceListener = new ScanListener();

    final class ScanListener implements BluetoothScanner.DeviceListener {
        // The activity this listener belongs to
        final Unlocker unlocker = Unlocker.this;

        @Override
        public final void onDeviceFound(BluetoothDevice bd) {
            // runOnUiThread moves the work onto the UI thread, where results run one after
            // another, so the scanning flag is checked and cleared without overlap.
            runOnUiThread(new UnlockTask(this, bd));
        }
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_unlocker);

        // Required permissions
        int permTitles[];
        String permissions[];
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions = new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION"
            };
            // Each title sits at the same index as its permission; several permissions share one
            // title, such as the two storage entries.
            permTitles = new int[]{
                    R.string.pr_r1,
                    R.string.pr_r1,
                    R.string.pr_r3,
                    R.string.pr_r4,
                    R.string.pr_r5,
                    R.string.pr_r5,
                    R.string.pr_r7,
                    R.string.pr_r10,
                    R.string.pr_r10
            };
        } else {
            // From Android 12 the storage entries are dropped and BLUETOOTH_CONNECT and
            // BLUETOOTH_SCAN are added, both titled pr_r5 like the older Bluetooth permissions.
            permissions = new String[]{
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_SCAN"
            };
            permTitles = new int[]{
                    R.string.pr_r3,
                    R.string.pr_r4,
                    R.string.pr_r5,
                    R.string.pr_r5,
                    R.string.pr_r7,
                    R.string.pr_r10,
                    R.string.pr_r10,
                    R.string.pr_r5,
                    R.string.pr_r5
            };
        }

        // Start scanning for BT sensors
        if (ensurePermissions(permissions, permTitles)) {
            scanner = BluetoothScanner.instance;
            BluetoothScanner.DeviceListener listener = deviceListener;
            if (listener != null) {
                scanner.listeners.add(listener);
            }
            scanning = true;
            scanner.startScan();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Skipped when UnlockTask already stopped the scan, so stopScan is not called twice.
        if (scanning) {
            scanning = false;
            scanner.stopScan();
        }

        BluetoothScanner.DeviceListener listener = deviceListener;
        // scanner stays null when permissions were never granted, because it is only assigned just
        // before a scan starts.
        if (listener != null && scanner != null) {
            scanner.listeners.remove(listener);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        // The request code is not checked, and an empty grantResults leaves granted true and
        // starts the scan.
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }

        // A single denial is enough to show the toast and close the screen.
        if (!granted) {
            Toast.makeText(this, R.string.pr_f1, Toast.LENGTH_LONG).show();
            finish(); // Sin praxis de haberse retornado un resultado erroneo, no es posible seguir
        }

        if (granted) {
            scanner = BluetoothScanner.instance;
            BluetoothScanner.DeviceListener listener = deviceListener;
            if (listener != null) {
                scanner.listeners.add(listener);
            }
            scanning = true;
            scanner.startScan();
        }
    }
}
