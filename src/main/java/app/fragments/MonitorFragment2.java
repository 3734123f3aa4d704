/*
 * Shows the two sensor views of the monitor page and decides which views and the add-sensor button
 * are visible. SensorService callbacks feed the views their readings, battery data and connection
 * states. onCreate builds the handler and the two-slot view array, and onViewCreated fills it.
 * onResume then subscribes to sensors and preferences, loads the unit and starts the blink loop,
 * and onPause reverses those steps. Callbacks index sensorViews by sensor id and skip null slots,
 * which is the state before onViewCreated and after onDestroyView. Clicks go to the host activity,
 * which must implement SensorActionListener.
 */
package app.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import app.data.BatteryData;
import app.data.LengthUnit;
import app.data.Sensor;
import app.data.SensorReading;
import util.ExportUtils;
import config.LayoutConfig;
import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.service.SensorService;
import com.belnebex.android.tabletmeasure.views.SensorView;

public class MonitorFragment2 extends Fragment
        implements Page,
        SensorService.SensorListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static interface SensorActionListener {
        void disconnectSensor(int sensorId);

        void showSensorSetup(int sensorId);
    }

    // view IDs of the two sensor views
    public static final int[] sensorIds = new int[] {
            R.id.fragment_monitor_sensor_0,
            R.id.fragment_monitor_sensor_1,
    };

    // the sensor views
    public SensorView[] sensorViews;

    // Handler for 'blink' thread
    public Handler handler;

    // Add sensor button
    public View addSensorButton;

    /**
     * Millimetres until onResume calls loadUnit, which replaces it with the stored "unit"
     * preference and pushes it to every existing view.
     */
    public LengthUnit unit;

    // flag for whether the blinking should continue
    public boolean visible;

    // direction of the next blink animation
    public boolean blinkPhase;

    // stores preferences
    public SharedPreferences prefs;

    @Override
    public int getPageId() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        handler = new Handler();
        // Two slots, matching the two entries of sensorIds; a slot's index is the sensor id used
        // by every callback.
        sensorViews = new SensorView[2];
        unit = LengthUnit.MM;
        blinkPhase = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // inflate layout
        return inflater.inflate(R.layout.fragment_monitor, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // references to them become invalidated
        for (int i = 0; i < sensorViews.length; i++) {
            // Callbacks that arrive after the view is gone see null and skip the slot instead of
            // touching a detached view.
            sensorViews[i] = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so no preference or sensor callback reaches
        // the fragment while it is paused.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        ((Main) getActivity()).listeners.remove(this);

        // Cancels a pending blink step; the loop is restarted only through startBlinking in
        // onResume.
        handler.removeCallbacks(blinkRunnable);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((Main) getActivity()).addSensorListener(this);
        // Reloads the unit because the preference listener was unregistered while paused and may
        // have missed a change.
        loadUnit();
        prefs.registerOnSharedPreferenceChangeListener(this);
        startBlinking();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstances) {
        for (int i = 0; i < sensorIds.length; i++) {
            SensorView sv = view.findViewById(sensorIds[i]);
            // The view's array index becomes its sensor id, which showSensorSetup and
            // disconnectSensor receive on click and long click.
            sv.setSensorId(i);
            final int position = i;
            sv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SensorActionListener) getActivity()).showSensorSetup(position);
                }
            });
            sv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ((SensorActionListener) getActivity()).disconnectSensor(position);
                    // Returning true consumes the long click, so the plain click that opens setup
                    // does not also fire.
                    return true;
                }
            });
            // Initial placement only; updateLayout may later centre one view or hide the other.
            sv.setLayout(i == 0 ? SensorView.SensorLayout.LEFT : SensorView.SensorLayout.RIGHT);
            sensorViews[i] = sv;
        }

        addSensorButton = view.findViewById(R.id.fragment_monitor_add_sensor);
        addSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens setup for the first hidden slot in array order; for example, with view 0
                // shown and view 1 GONE it opens setup for id 1. If no view is GONE, nothing
                // happens.
                for (SensorView sv : sensorViews) {
                    if (sv.getVisibility() == View.GONE) {
                        ((SensorActionListener) getActivity()).showSensorSetup(sv.getSensorId());
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onSensorStateChanged(final Sensor sensor, Sensor.ConnectionState oldState) {
        // fill in details

        SensorView sv = sensorViews[sensor.id];

        // sensor.id must be 0 or 1 to index the array.
        if (sv != null) {
            sv.setSensor(sensor);

            // States other than these three leave the view's state as it was, and the layout below
            // is still recomputed.
            switch (sensor.state) {
                case DISCONNECTED:
                    sv.setState(SensorView.SensorViewState.SELECT_DEVICE);
                    break;

                case CONNECTING:
                    sv.setState(SensorView.SensorViewState.CONNECTING);
                    break;

                case CONNECTED:
                    sv.setState(SensorView.SensorViewState.CONNECTED);
            }
        }

        // Recomputed after every state change because visibility and centring depend on the states
        // of both views together.
        updateLayout();
    }

    @Override
    public void onSensorInfo(final int sensorId, BatteryData info) {
        final SensorView sv = sensorViews[sensorId];
        if (sv != null) {
            sv.setCurrentBatteryData(info);
        }
    }

    @Override
    public void onValueChanged(final int sensorId, SensorReading reading) {
        final SensorView sv = sensorViews[sensorId];
        if (sv != null) {
            sv.setCurrentSensorData(reading);
        }
    }

    @Override
    public void onSensorIdentified(final int sensorId) {
        // The identified sensor's view is not reset here; only the arrangement of the two views is
        // recomputed.
        updateLayout();
    }

    @Override
    public final void onSaveButtonChanged(boolean pressed) {
        // nothing to do
    }

    @Override
    public final void onUnitChanged(String message, int position) {
        // Only a relayout happens here; the unit itself reaches the views through loadUnit.
        updateLayout();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any changed key reloads the unit, not just "unit".
        loadUnit();
    }

    // restarts the blinking and sets the held readings of the sensor views
    public final void startBlinking() {
        // Removing queued steps first keeps a single blink loop alive, and calling run directly
        // starts the first fade at once rather than after a delay.
        handler.removeCallbacks(blinkRunnable);
        blinkRunnable.run();

        // hold the current readings while blinking
        for (SensorView sv : sensorViews) {
            if (sv == null) {
                continue;
            }

            // When visible is true, the override fields take the readings current at this moment;
            // otherwise they are cleared.
            if (visible) {
                sv.overrideSensorData = sv.currentSensorData;
                sv.overrideBatteryData = sv.currentBatteryData;
            } else {
                sv.overrideSensorData = null;
                sv.overrideBatteryData = null;
            }
            sv.updateViews();
        }
    }

    public final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; only another startBlinking call restarts
            // it.
            if (!visible) {
                // just terminate thread
                return;
            }

            for (SensorView sv : sensorViews) {
                if (sv == null) {
                    continue;
                }

                // fade out or fade in, depending on the phase
                AlphaAnimation anim;
                if (blinkPhase) {
                    anim = new AlphaAnimation(1, 0.3f);
                } else {
                    anim = new AlphaAnimation(0.3f, 1);
                }
                // Duration and next delay are read on either side of the phase flip. With
                // blinkPhase true the view fades from 1 to 0.3 over 800 ms, the phase becomes
                // false, and the next step is posted after 600 ms. That step fades from 0.3 to 1
                // over 600 ms and reposts after 800 ms.
                anim.setDuration(blinkPhase ? 800 : 600);
                sv.startAnimation(anim);
            }

            blinkPhase = !blinkPhase;
            handler.postDelayed(blinkRunnable, blinkPhase ? 800 : 600);
        }
    };

    // loads measuring unit from shared preferences
    public final void loadUnit() {
        // LengthUnit.valueOf maps the stored name, so the string must exactly match a constant
        // name such as MM.
        unit = LengthUnit.valueOf(prefs.getString("unit", null));

        for (SensorView sv : sensorViews) {
            if (sv != null) {
                sv.setUnit(unit);
            }
        }
    }

    // updates the sensor views to display based on the current state
    public final void updateLayout() {
        SensorView sv0 = sensorViews[0];
        SensorView sv1 = sensorViews[1];

        // In two-pane layouts both views always show side by side whatever their state. The add
        // button is INVISIBLE there, so it keeps its space but cannot be seen.
        if (LayoutConfig.twoPane) {
            sv0.setLayout(SensorView.SensorLayout.LEFT);
            sv1.setLayout(SensorView.SensorLayout.RIGHT);
            sv0.setVisibility(View.VISIBLE);
            sv1.setVisibility(View.VISIBLE);

            addSensorButton.setVisibility(View.INVISIBLE);
            return;
        }

        // A view counts as active when CONNECTING or CONNECTED. If both are active, they sit side
        // by side. If one is active and the other idle (SELECT_DEVICE or NO_BLUETOOTH), the active
        // one is centred and the other is GONE. Every other combination, including both idle,
        // centres view 0 and hides view 1.
        if ((sv0.getState() == SensorView.SensorViewState.CONNECTING
                || sv0.getState() == SensorView.SensorViewState.CONNECTED) &&
                (sv1.getState() == SensorView.SensorViewState.CONNECTING
                        || sv1.getState() == SensorView.SensorViewState.CONNECTED)) {
            // display both sensors
            sv0.setLayout(SensorView.SensorLayout.LEFT);
            sv1.setLayout(SensorView.SensorLayout.RIGHT);
            sv0.setVisibility(View.VISIBLE);
            sv1.setVisibility(View.VISIBLE);
        } else if ((sv0.getState() == SensorView.SensorViewState.CONNECTING
                || sv0.getState() == SensorView.SensorViewState.CONNECTED) && (
                sv1.getState() == SensorView.SensorViewState.SELECT_DEVICE
                        || sv1.getState() == SensorView.SensorViewState.NO_BLUETOOTH)) {
            // display first sensor
            sv0.setLayout(SensorView.SensorLayout.CENTER);
            sv0.setVisibility(View.VISIBLE);
            sv1.setVisibility(View.GONE);
        } else if ((sv1.getState() == SensorView.SensorViewState.CONNECTING
                || sv1.getState() == SensorView.SensorViewState.CONNECTED) && (
                sv0.getState() == SensorView.SensorViewState.SELECT_DEVICE
                        || sv0.getState() == SensorView.SensorViewState.NO_BLUETOOTH)) {
            // display second sensor
            sv1.setLayout(SensorView.SensorLayout.CENTER);
            sv1.setVisibility(View.VISIBLE);
            sv0.setVisibility(View.GONE);
        } else {
            // center first sensor
            sv0.setLayout(SensorView.SensorLayout.CENTER);
            sv0.setVisibility(View.VISIBLE);
            sv1.setVisibility(View.GONE);
        }

        // show or hide add sensor button
        if (sensorViews[0].getState() == SensorView.SensorViewState.CONNECTING ||
                sensorViews[1].getState() == SensorView.SensorViewState.CONNECTING) {
            // hide add sensor button
            addSensorButton.setVisibility(View.GONE);
        } else {
            // Reached only when neither view is connecting; sensor0 is null until a sensor has
            // been set on view 0.
            Sensor sensor0 = sensorViews[0].getSensor();
            if (sensor0 != null &&
                    Sensor.typeFromName(getActivity(), sensor0.sSwRevision) == Sensor.SensorType.DIGIMATIC
                    && sensor0.state == Sensor.ConnectionState.CONNECTED) {
                // no second sensor next to a connected digimatic sensor
                addSensorButton.setVisibility(View.GONE);
            } else {
                // INVISIBLE when both views show, VISIBLE when one is GONE. For example, sensor 0
                // CONNECTED as a non-DIGIMATIC type with view 1 in SELECT_DEVICE leaves view 1
                // GONE, so the button appears and its click opens setup for id 1.
                addSensorButton.setVisibility(sensorViews[0].getVisibility() == View.VISIBLE &&
                        sensorViews[1].getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }
}
