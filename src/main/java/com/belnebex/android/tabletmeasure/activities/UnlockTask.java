package com.belnebex.android.tabletmeasure.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import app.data.Sensor;

import prefs.PreferenceKeys;

public final class UnlockTask implements Runnable {
    public final BluetoothDevice device;
    public final Unlocker.ScanListener listener;

    public UnlockTask(Unlocker.ScanListener delegate, BluetoothDevice bd) {
        this.listener = delegate;
        this.device = bd;
    }

    @Override
    public final void run() {
        // Verificar que el dispositivo sea un sensor que sepamos manejar
        BluetoothDevice bd = device;
        // Devices that are not supported sensors are ignored and the scan continues.
        if (!Sensor.isSupportedDevice(bd)) {
            return;
        }
        Unlocker.ScanListener listener = this.listener;
        Unlocker delegate = listener.unlocker;

        // Several results can queue before the scan stops; only the first finds the scan running
        // and unlocks, the later ones return.
        if (!delegate.scanning) {
            return;
        }
        delegate.scanning = false;
        delegate.scanner.stopScan();
        // Guardar el equipo seleccionado en Preferencias
        String key = PreferenceKeys.addressKey(0);
        Unlocker unlocker = listener.unlocker;
        // commit() writes synchronously, so the value is stored before the activity switches.
        PreferenceManager.getDefaultSharedPreferences(unlocker).edit().putString(key, bd.getAddress()).commit();

        TabletMeasure application = (TabletMeasure) unlocker.getApplication();
        // This flag makes Splash open Main directly from now on.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("unlocked", true).commit();
        unlocker.startActivity(new Intent(unlocker, Main.class));
        unlocker.finish();
    }
}
