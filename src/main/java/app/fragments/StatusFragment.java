/*
 * Displays the device, app and sensor status, and reports 13 as its page id. While it is resumed
 * it is registered as a SensorListener with the Main activity. Connection changes and battery info
 * then trigger updateSensorStatus, which writes a status line for sensor 0 or for the other
 * sensor. Only onSensorInfo and onSensorStateChanged do any work; the remaining listener callbacks
 * are empty. The Android release and the app version are filled in once, when the view is created.
 */
package app.fragments;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.service.SensorService.SensorListener;

import app.data.BatteryData;
import app.data.Sensor;
import app.data.Sensor.ConnectionState;
import app.data.SensorReading;
import util.ExportUtils;

public final class StatusFragment extends Fragment implements Page, SensorListener {
    @Override
    public void onUnitChanged(String message, int position) {
    }

    @Override
    public int getPageId() {
        return 13;
    }

    @Override
    public void onSensorInfo(int id, BatteryData data) {
        // Looks the sensor up by id in the activity's sensor service instead of using the data
        // passed in, so the voltage shown comes from that sensor's batteryState.
        updateSensorStatus(((Main) getActivity()).sensorService.sensors[id]);
    }

    /**
     * Rebuilds one sensor's status line from its current state, address, versions and battery
     * data.
     */
    public void updateSensorStatus(Sensor sensor) {
        final View v = getView();
        // Callbacks can arrive while no view exists, before onCreateView or after the view is
        // destroyed, and the update is skipped then.
        if (v == null) return;

        // Sensor id 0 writes to the first line, and every other id writes to the second.
        final TextView txTarget = v.findViewById(
            sensor.id == 0
                ? R.id.fragment_status_sensor_0
                : R.id.fragment_status_sensor_1
        );
        // state ordinals: 0 disconnected, 1 connecting, 2 connected
        switch (sensor.state.ordinal()) {
            // Ordinals above 2 match no case and leave the previous text in place.
            case 0:
                txTarget.setText(R.string.status_sensor_disconnected);
                break;
            case 1: {
                txTarget.setText(getString(R.string.status_sensor_connecting, sensor.address));
                break;
            }
            case 2: {
                final BatteryData batteryData = sensor.batteryState;
                // Without battery data the line shows the not-available string; otherwise the
                // voltage is formatted into status_sensor_battery.
                final String battery = batteryData == null ? getString(R.string.na) : getString(R.string.status_sensor_battery, batteryData.voltage);
                // The connected line combines the address, the hardware and software versions
                // joined by " / ", and the battery text.
                txTarget.setText(getString(R.string.status_sensor_connected, sensor.address, sensor.sHwVersion + " / " + sensor.sSwVersion, battery));
                break;
            }
        }
    }

    @Override
    public void onSensorStateChanged(Sensor sensor, ConnectionState newState) {
        updateSensorStatus(sensor);
    }

    @Override
    public void onSaveButtonChanged(boolean pressed) {
    }

    @Override
    public void onValueChanged(int id, SensorReading value) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status, container, false);

        final TextView txAndroid = v.findViewById(R.id.fragment_status_android_version);
        txAndroid.setText(Build.VERSION.RELEASE);

        try {
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            final TextView txTarget = v.findViewById(R.id.fragment_status_app_version);
            // Shows, for example, "1.4 (27)" from versionName and versionCode; if the package
            // lookup fails, the field keeps its layout text.
            txTarget.setText(packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException ignore) {}

        return v;
    }

    @Override
    public void onPause() {
        // Removes itself from the activity's listeners collection directly, pairing with
        // addSensorListener in onResume, so that no events are handled while paused.
        super.onPause();
        ((Main) getActivity()).listeners.remove(this);
    }

    @Override
    public void onResume() {
        // Registers again on every resume, so events are received only between onResume and
        // onPause.
        super.onResume();
        ((Main) getActivity()).addSensorListener(this);
    }

    @Override
    public void onSensorIdentified(int id) {
    }
}
