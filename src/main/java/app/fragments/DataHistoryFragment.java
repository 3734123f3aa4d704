package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import app.data.BatteryData;
import app.data.MeasurementRecord;
import app.data.Sensor;
import app.data.SensorReading;
import util.ExportUtils;

/**
 * Lists the saved measurements (the SavedValue rows), newest first: one row per measurement with
 * its date and a line per sensor holding the value and the battery voltage.
 */
public final class DataHistoryFragment extends Fragment implements Page {

    public ViewGroup listContainer;

    @Override
    public final int getPageId() {
        return 10;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_data_history, container, false);
        listContainer = v.findViewById(R.id.fragment_data_history_container);
        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Rebuilt on every start, so rows saved elsewhere show on return.
        reload();
    }

    /**
     * Rebuilds the rows; getSavedValues gives them newest first, and a null for each row whose
     * data could not be read, which is left out.
     */
    public final void reload() {
        listContainer.removeAllViews();
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        for (MeasurementRecord record : TabletMeasure.getDatabase(getActivity()).getSavedValues()) {
            if (record == null) {
                continue;
            }
            StringBuilder values = new StringBuilder();
            // sensors, readings and batteryReadings are parallel arrays indexed by sensor slot,
            // and slot i is shown as sensor i + 1.
            for (int i = 0; i < record.sensors.length; i++) {
                Sensor sensor = record.sensors[i];
                // An empty slot is skipped, but the other slots keep their numbers: slots 0 and 2
                // show as sensors 1 and 3.
                if (sensor == null) {
                    continue;
                }
                // The battery is shown as the status page shows it, "n/a" before any battery data.
                BatteryData battery = record.batteryReadings[i];
                String batteryText = battery == null ? getString(R.string.na) : getString(R.string.status_sensor_battery, battery.voltage);
                // Lines are separated by newlines, with none before the first.
                if (values.length() > 0) {
                    values.append('\n');
                }
                values.append(getString(R.string.data_history_sensor, i + 1,
                        SensorReading.textFor(record.readings[i], sensor.type, getActivity()), batteryText));
            }

            // inflate with a parent attaches the row and returns the parent, so the new row is
            // fetched as the last child.
            inflater.inflate(R.layout.list_item_data_history, listContainer);
            View itemView = listContainer.getChildAt(listContainer.getChildCount() - 1);
            ((TextView) itemView.findViewById(R.id.list_item_data_history_date)).setText(record.date.toString());
            ((TextView) itemView.findViewById(R.id.list_item_data_history_values)).setText(values);
        }
    }

}
