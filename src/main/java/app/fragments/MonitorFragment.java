/*
 * Extends MonitorFragment2 to show the target of one campaign point next to the live sensors. The
 * point is loaded by the "i" argument once the view exists, and the latest sensor, reading and
 * battery for each id are kept in two-slot arrays. Whenever a sensor changes state or is
 * identified, the target text is redrawn, or replaced by a wrong-type message when a connected
 * sensor's type differs from the point's.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import app.data.BatteryData;
import app.data.CampaignPoint;
import app.data.Sensor;
import app.data.SensorReading;
import util.ExportUtils;

public final class MonitorFragment extends MonitorFragment2 {

    public CampaignPoint measure;

    public TextView targetText;

    /**
     * Slots 0 and 1 are indexed directly by sensor id, so ids must stay within that range.
     */
    public Sensor[] sensors;

    public SensorReading[] readings;

    public BatteryData[] batteries;


    @Override
    public final int getPageId() {
        return 15;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensors = new Sensor[2];
        readings = new SensorReading[2];
        batteries = new BatteryData[2];

        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        targetText = view.findViewById(R.id.fragment_monitor_target);

        measure = TabletMeasure.getDatabase(getActivity()).getCampaignPoint(getArguments().getInt("i")); //$NON-NLS-1$

        updateTargetText();
    }

    @Override
    public final void onSensorIdentified(int id) {
        updateLayout();
        updateTargetText();
    }

    /**
     * Only connected sensors count; with none connected, or every slot empty, the result is true
     * and the target is shown. Each sensor's type is derived from its software revision.
     */
    public final boolean allSensorsMatchType() {
        for (Sensor sensor : sensors) {
            if (sensor != null && sensor.state == Sensor.ConnectionState.CONNECTED) {
                if (measure.type != Sensor.typeFromName(getActivity(), sensor.sSwRevision)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void updateTargetText() {
        if (allSensorsMatchType()) {
            double value = measure.data.optDouble("t"); //$NON-NLS-1$
            // The label joins the target caption, the point's type and the value read from key
            // "t", formatted for that type.
            targetText.setText(getString(R.string.measure_target) + " " + measure.type.toString() + " - " + ExportUtils.formatValue(getActivity(), value, measure.type)); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            targetText.setText(R.string.measure_wrong_type);
        }
    }

    @Override
    public final void onSensorInfo(int id, BatteryData battery) {
        super.onSensorInfo(id, battery);
        batteries[id] = battery;
    }

    @Override
    public final void onSensorStateChanged(Sensor sensor, Sensor.ConnectionState newState) {
        super.onSensorStateChanged(sensor, newState);

        sensors[sensor.id] = sensor;

        updateTargetText();
    }

    @Override
    public final void onValueChanged(int id, SensorReading newValue) {
        super.onValueChanged(id, newValue);
        readings[id] = newValue;
    }

}
