/*
 * Preference screen for two sensors, each with a colour, an LED switch and, when supported, a
 * formula entry. A colour click opens a picker that stores the new int and then reuses
 * onPreferenceChange. That method refreshes the swatch and sends index, colour and the LED flag to
 * the host's SensorSettingListener; switch changes take the same path directly. Formula clicks
 * open an edit dialog that writes or removes the stored string. Every key routed through these
 * handlers ends in _<index>, which is parsed to find the sensor.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.FormulaDialogs;
import util.ExportUtils;
import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.ColorPreference;
import net.margaritov.preference.colorpicker.ColorPickerDialog;

import prefs.PreferenceKeys;

public final class SettingsFragment extends PreferenceFragment
        implements Page, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public static interface SensorSettingListener {
        void onSensorSettingChanged(int sensorIndex, int color, boolean enabled);
    }

    // for storing shared preference values
    public SharedPreferences prefs;

    @Override
    public int getPageId() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        addPreferencesFromResource(R.xml.preferences);

        // register onPreferenceChange events
        prefs = getPreferenceManager().getSharedPreferences();

        boolean formulaSupported = ExportUtils.isFormulaSupported(getActivity());
        for (int i = 0; i < 2; i++) {
            String colorKey = PreferenceKeys.colorKey(i);
            // Falls back to PreferenceKeys' default colour when none has been stored yet.
            int color = prefs.getInt(colorKey, PreferenceKeys.defaultColor(colorKey));
            ColorPreference cp = (ColorPreference) findPreference(colorKey);
            cp.setOnPreferenceClickListener(this);
            cp.setColor(color);

            findPreference(PreferenceKeys.ledDisabledKey(i)).setOnPreferenceChangeListener(this);

            // formula click listener
            Preference formula = findPreference("sensor_formula_" + i);
            if (formulaSupported) {
                formula.setOnPreferenceClickListener(this);
            } else {
                // remove from preferences
                PreferenceCategory category = (PreferenceCategory) findPreference(
                        "sensor_" + i);
                // Without formula support the entry is removed from its "sensor_<i>" category, not
                // just left without a listener.
                category.removePreference(formula);
            }
        }
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // inflate custom layout.
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        // The index is the text after the last underscore; for example, "sensor_color_1" gives 1.
        int sensorIndex = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));

        // update views
        String colorKey = PreferenceKeys.colorKey(sensorIndex);
        // The colour is always read from storage. For a switch change it is the colour already
        // stored, and for a picker change it is the value just committed.
        int color = prefs.getInt(colorKey, PreferenceKeys.defaultColor(colorKey));
        if (preference instanceof ColorPreference) {
            ColorPreference cp = (ColorPreference) preference;
            cp.setColor(color);
        }

        // notify listener
        boolean enabled = (Boolean) newValue;
        ((SensorSettingListener) getActivity()).onSensorSettingChanged(sensorIndex, color, enabled);

        // Returning true lets the preference store newValue.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        if (key.startsWith("sensor_color_")) {
            int defaultColor = PreferenceKeys.defaultColor(key);
            int color = prefs.getInt(key, defaultColor);

            // start color picker
            ColorPickerDialog cpd = new ColorPickerDialog(getActivity(), color);
            cpd.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    // Committed before the call below so onPreferenceChange reads the new colour.
                    prefs.edit().putInt(key, color).commit();
                    // The new colour reaches the swatch and the sensor's LED as a switch change does.
                    int i = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
                    // Passes the stored LED flag (default false) as newValue, giving the Boolean
                    // that onPreferenceChange casts. The preference passed is the colour
                    // preference, so its swatch is updated too.
                    onPreferenceChange(preference, prefs.getBoolean(PreferenceKeys.ledDisabledKey(i), false));
                }
            });
            cpd.show();
        } else if (key.startsWith("sensor_formula_")) {
            // come up with custom dialog
            String existingFormula = prefs.getString(key, "");
            FormulaDialogs.FormulaEditDialog d = new FormulaDialogs.FormulaEditDialog(getActivity(),
                    existingFormula,
                    new FormulaDialogs.FormulaEditDialog.FormulaListener() {
                        @Override
                        public void onFormulaEntered(String formula) {
                            prefs.edit().putString(key, formula).commit();
                        }

                        @Override
                        public void onFormulaCleared() {
                            // Storing null removes the key, so the next dialog opens with
                            // getString's "" default.
                            prefs.edit().putString(key, null).commit();
                        }
                    });
            d.show();
        }
        // Returning false leaves the click to the preference's default handling as well.
        return false;
    }
}
