package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnebex.android.tabletmeasure.R;

import app.data.Sensor.SensorType;

/**
 * Displays a dialog asking the user to select a type of sensor. Once the type
 * of sensor is selected, it is passed, together with the "x" and "y"
 * coordinates from the fragment arguments, to the hosting activity through
 * {@link SensorTypeListener#onSensorTypeSelected(SensorType, float, float)}.
 */
public final class SensorTypeDialog extends DialogFragment {

    /** Index of the first item in the list (the Diginip sensor) */
    public static final int DEFAULT_ITEM = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_sensor_type_ttl);
        builder.setItems(R.array.dialog_select_sensor_type_items,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SensorType type;
                // Item positions must match the order in the sensor type array: first DIGINIP,
                // then DIGIMATIC.
                switch (which) {
                    case DEFAULT_ITEM:
                        type = SensorType.DIGINIP;
                        break;
                    case DEFAULT_ITEM + 1:
                        type = SensorType.DIGIMATIC;
                        break;
                    default:
                        // An unexpected position yields null so that no callback is sent below.
                        type = null;
                        break;
                }
                // The coordinates come from the arguments set by whoever shows this dialog;
                // getFloat returns 0 if a key was never set, and missing arguments throw
                // NullPointerException. The activity must implement SensorTypeListener.
                if (type != null) {
                    ((SensorTypeListener) SensorTypeDialog.this.getActivity()).onSensorTypeSelected(
                            type, getArguments().getFloat("x"), getArguments().getFloat("y"));
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Interface to listen to when a sensor type is selected.
     */
    public interface SensorTypeListener {

        /**
         * Notifies that a sensor type was selected by user.
         * 
         * @param type type of sensor selected
         * @param x x coordinate passed in the arguments
         * @param y y coordinate passed in the arguments
         */
        public void onSensorTypeSelected(SensorType type, float x, float y);

    }

}
