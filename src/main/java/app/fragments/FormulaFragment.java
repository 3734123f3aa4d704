/*
 * Displays sensor 0 with each reading passed through a user-editable JavaScript function run by
 * Rhino. onCreate turns the saved formula text, or a built-in default, into a Function inside one
 * shared scope. onResume registers with the Main activity for sensor callbacks and onPause
 * unregisters, so updates arrive only while the page is resumed. Each value from sensor 0 is
 * converted by the formula and shown; a formula error becomes an ERROR reading, and with no
 * formula the raw reading is shown. Clicks on the sensor view go to the host, which must implement
 * SensorClickListener.
 */
package app.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.activities.Main;
import app.data.BatteryData;
import app.data.LengthUnit;
import app.data.Sensor;
import app.data.SensorReading;
import app.data.FormulaDialogs;
import util.ExportUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import com.belnebex.android.tabletmeasure.service.SensorService;
import com.belnebex.android.tabletmeasure.views.SensorView;

public final class FormulaFragment extends Fragment implements Page, SensorService.SensorListener {

    public interface SensorClickListener {

        void onSensorClicked();

        void onSensorLongClicked();

    }

    public SensorView sensorView;

    /**
     * Created once in onCreate; every formula call reuses it as both the scope and the this
     * object.
     */
    public ScriptableObject scope;

    /**
     * Null after the formula is cleared; onValueChanged then passes readings through unchanged.
     */
    public Function formula;

    public SharedPreferences preferences;


    @Override
    public final int getPageId() {
        return 17;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        scope = FormulaDialogs.loadEvaluator();
        // The default formula takes its argument in millimetres and divides by 1000, so a reading
        // of 150 becomes L = 0.15 before the rest is computed.
        formula = FormulaDialogs.evaluateFormula(getActivity(), scope, preferences.getString("formula", //$NON-NLS-1$
                "function(Lmm) {\n  var L = Lmm/1000;\n  var R = 0.1;\n  var rg = 0.005;\n  var rp = 0.002;\n  var Rg = R + rg;\n  var Rp = R + rp;\n\n  var a = (Rg*Rg + L*L - Rp*Rp)/(2*Rg*L);\n\n  var Gap = 2*(Rg*Math.sqrt(1-a*a) - R);\n\n  return Gap;\n}")).first; //$NON-NLS-1$

        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_formula, container, false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        ((Main) getActivity()).listeners.remove(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((Main) getActivity()).addSensorListener(this);

        // The "unit" preference must hold the name of a LengthUnit constant; Enum.valueOf throws
        // when the value is missing or unknown.
        LengthUnit unit = LengthUnit.valueOf(preferences.getString("unit", null)); //$NON-NLS-1$
        sensorView.setUnit(unit);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        sensorView = view.findViewById(R.id.fragment_formula_sensor);
        // Id 0 is the only sensor this page reacts to in the callbacks below.
        sensorView.setSensorId(0);

        sensorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((SensorClickListener) getActivity()).onSensorClicked();
            }
        });
        sensorView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                ((SensorClickListener) getActivity()).onSensorLongClicked();
                return true;
            }
        });

        sensorView.setLayout(SensorView.SensorLayout.CENTER);
    }

    @Override
    public final void onSensorStateChanged(Sensor sensor, Sensor.ConnectionState previousState) {
        if (sensor.id == 0) {
            sensorView.setSensor(sensor);

            // Maps by enum position: ordinals 0, 1 and 2 select the three view states, and any
            // other ordinal leaves the view state as it was, so reordering ConnectionState changes
            // this mapping.
            switch (sensor.state.ordinal()) {
                case 0:
                    sensorView.setState(SensorView.SensorViewState.SELECT_DEVICE);
                    break;
                case 1:
                    sensorView.setState(SensorView.SensorViewState.CONNECTING);
                    break;
                case 2:
                    sensorView.setState(SensorView.SensorViewState.CONNECTED);
                    break;
            }
        }
    }

    @Override
    public final void onSensorIdentified(int id) {
        // Not used in this fragment
    }

    @Override
    public final void onSaveButtonChanged(boolean pressed) {
        // Not used
    }

    @Override
    public final void onSensorInfo(int id, BatteryData battery) {
        if (id == 0) {
            sensorView.setCurrentBatteryData(battery);
        }
    }

    @Override
    public final void onValueChanged(int id, SensorReading reading) {
        if (id == 0) {
            try {
                Context context = Context.enter();
                // Level -1 selects Rhino's interpreted mode, which avoids generating JVM bytecode
                // classes that Android cannot load.
                context.setOptimizationLevel(-1);

                if (formula != null && reading != null) {
                    // The reading value is the single argument, and the result replaces it in a
                    // new reading that keeps the original status.
                    double y = (Double) formula.call(context, scope, scope, new Double[] {
                            reading.value
                    });

                    reading = new SensorReading(reading.status, y);

                    sensorView.setCurrentSensorData(reading);
                } else {
                    sensorView.setCurrentSensorData(reading);
                }
            } catch (RhinoException e) {
                e.printStackTrace();
                // the formula failed on this reading: shown as an error
                sensorView.setCurrentSensorData(new SensorReading(SensorReading.ReadingStatus.ERROR, reading.value));
            } finally {
                // Context.enter binds a context to the current thread, so it is paired with exit
                // here even when the formula throws.
                Context.exit();
            }
        }
    }

    @Override
    public final void onUnitChanged(String message, int position) {
        // Not used
    }
}
