/*
 * Keeps state for two sensor slots and lets clients bind to it. Each slot has a Sensor record, an
 * optional connection handler and a JavaScript formula compiled with Rhino. setSensorDevice starts
 * a connection for a slot and shows a notification with the count of connected slots.
 * disconnectSensor and removeConnection undo this and cancel the notification once the count
 * reaches zero. Each reading passes through onSensorValue, which applies the slot's formula before
 * passing the value to the single listener. Formulas are compiled from preferences named
 * sensor_formula_ plus the slot number, once at creation and again whenever such a preference
 * changes.
 */
package com.belnebex.android.tabletmeasure.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.activities.Main;

import app.ble.BluetoothScanner;
import app.ble.ConnectionListener;
import app.ble.SensorGattHandler;
import app.ble.ServiceHost;
import app.data.BatteryData;
import app.data.FormulaDialogs;
import app.data.Sensor;
import app.data.SensorReading;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

public class SensorService extends Service implements ServiceHost, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A bound client gets this binder and reaches the service object through its service field.
     */
    public final LocalBinder binder = new LocalBinder();

    public NotificationManager notificationManager;
    public SharedPreferences prefs;
    public Sensor[] sensors;
    /**
     * This counts slots with a non-null connection. setSensorDevice raises it, removeConnection
     * lowers it, and the notification title shows it.
     */
    public int connectedCount;

    public ConnectionListener[] connections;
    public Function[] formulas;
    public ScriptableObject formulaEnv;

    public final class LocalBinder extends Binder {
        public final SensorService service = SensorService.this;
    }

    public interface SensorListener {
        void onSensorStateChanged(Sensor sensor, Sensor.ConnectionState state);
        void onSensorIdentified(int position);
        void onSensorInfo(int position, BatteryData batteryInfo);
        void onValueChanged(int position, SensorReading value);
        void onSaveButtonChanged(boolean pressed);
        void onUnitChanged(String text, int position);
    }
    /**
     * There is one listener at most and it may be null, so every call to it is guarded.
     */
    public SensorListener listener;

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registering here and unregistering in onDestroy keeps formulas in step with preference
        // edits for as long as the service lives.
        prefs.registerOnSharedPreferenceChangeListener(this);
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));

        final String unknownVersion = getString(R.string.unknown_version);
        // Both slots start DISCONNECTED as DIGINIP sensors, with the unknown-version text as
        // hardware version and empty software fields.
        sensors = new Sensor[2];
        for (int i = 0; i < 2; ++i) {
            sensors[i] = new Sensor(i, Sensor.ConnectionState.DISCONNECTED, Sensor.SensorType.DIGINIP);
            sensors[i].sHwVersion = unknownVersion;
            sensors[i].sSwRevision = "";
            sensors[i].sSwVersion = "";
        }

        formulaEnv = FormulaDialogs.loadEvaluator();
        formulas = new Function[2];

        for(int i = 0; i < 2; ++i) {
            final String key = "sensor_formula_" + i;
            // A missing key passes null. The first element of the result becomes the slot's
            // Function, and onSensorValue skips the formula when it is null.
            formulas[i] = FormulaDialogs.evaluateFormula(this, formulaEnv, prefs.getString(key, null)).first;
        }

        // Each slot stays null until setSensorDevice fills it.
        connections = new ConnectionListener[2];
    }

    @Override
    public final void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // Both slots are torn down so that no handler or notification outlives the service.
        for(int i = 0; i < 2; ++i)
            disconnectSensor(i);
    }

    public final void disconnectSensor(int position) {
        // An empty slot is left untouched, so calling this on an already disconnected slot does
        // nothing.
        if (connections[position] != null) {
            sensors[position].address = null;
            ((SensorGattHandler) connections[position]).cancelConnect();
            // removeConnection releases the slot and updates the count and the notification.
            removeConnection(position);
        }
    }

    /**
     * Sensor i waits, CONNECTING, for the scanner to see the address; its handler then connects.
     */
    public final void setSensorDevice(int i, String address) {
        final Sensor sensor = sensors[i];
        // The old state is kept so the listener gets it along with the sensor, which is by then
        // CONNECTING.
        final Sensor.ConnectionState state = sensor.state;
        sensor.address = address;
        sensor.state = Sensor.ConnectionState.CONNECTING;
        final SensorGattHandler gattHandler = new SensorGattHandler(i, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), this, this);
        gattHandler.sensor = sensor;
        gattHandler.connecting = true;
        connections[i] = gattHandler;
        // The count goes up before showNotification so the title shows the new total.
        ++connectedCount;
        showNotification();
        // The handler's listener joins the shared scanner's listeners and a scan starts so the
        // device can be seen. The delayed connectTimeout limits the wait to timeoutMillis.
        BluetoothScanner.instance.listeners.add(gattHandler.connectListener);
        BluetoothScanner.instance.startScan();
        gattHandler.handler.postDelayed(gattHandler.connectTimeout, gattHandler.timeoutMillis);
        if (listener != null)
            listener.onSensorStateChanged(sensor, state);
    }

    public final void removeConnection(int position) {
        if(connections[position] != null) {
            connections[position] = null;
            // For example, with two slots connected, removing one leaves 1 and refreshes the
            // title, and removing the second reaches 0 and cancels the notification. Its id is the
            // title string resource.
            if(--connectedCount == 0)
                notificationManager.cancel(R.string.notification_diginip_connected_title);
            else
                showNotification();
        }
    }

    public final void onSensorValue(int position, SensorReading value) {
        if(formulas[position] != null && value != null) {
            try {
                final org.mozilla.javascript.Context tx = org.mozilla.javascript.Context.enter();
                // Evaluation runs interpreted, on a fresh context each time.
                tx.setOptimizationLevel(-1);
                // The formula gets the raw value as its only argument and must return a Double.
                // The reading's status is kept unchanged.
                value = new SensorReading(value.status,
                        (Double)formulas[position].call(tx, formulaEnv, formulaEnv, new Double[] { value.value }));
            } catch (RhinoException ex) {
                // On a script error, value still holds the raw reading, so the listener receives
                // it unchanged.
                Log.i("SS", "formula error " + ex.getMessage());
            } finally {
                // exit sits in finally so that it always balances the enter, even when the formula
                // throws.
                org.mozilla.javascript.Context.exit();
            }
        }

        if(listener != null)
            listener.onValueChanged(position, value);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public final void showNotification() {
        // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is passed there
        // and no flags are passed on older versions.
        PendingIntent pendIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, 0,
                new Intent(this, Main.class), PendingIntent.FLAG_MUTABLE) : PendingIntent.getActivity(this, 0,
                new Intent(this, Main.class), 0);

        final String title = getString(R.string.notification_diginip_connected_title, connectedCount);
        final Notification.Builder builder;
        // From API 26 a notification is shown only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the same channel id on each call does not add a second channel.
            notificationManager.createNotificationChannel(new NotificationChannel("sensors",
                    getString(R.string.notification_channel_sensors), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "sensors");
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(title)
                .setContentText(getString(R.string.notification_diginip_connected_content))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large))
                .setContentIntent(pendIntent);

        // The same id is used each time, so the new notification replaces the old one instead of
        // stacking beside it.
        notificationManager.notify(R.string.notification_diginip_connected_title, builder.build());
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.startsWith("sensor_formula_")) {
            // The slot number is the text after the last underscore, for example sensor_formula_1
            // gives position 1.
            final int position = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
            formulas[position] = FormulaDialogs.evaluateFormula(this, formulaEnv, prefs.getString(key, null)).first;
        }
    }
}
