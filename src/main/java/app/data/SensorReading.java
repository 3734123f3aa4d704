/*
 * Immutable reading made of a status and a numeric value, with a helper that turns a reading into
 * display text for a given sensor type.
 */
package app.data;

import android.content.Context;

import util.ExportUtils;

import com.belnebex.android.tabletmeasure.R;

public final class SensorReading {

    public final ReadingStatus status;
    public final double value;

    public SensorReading(ReadingStatus status, double value) {
        this.status = status;
        this.value = value;
    }

    /**
     * A null reading gives an empty string; OK formats the value for the sensor type, while OUT
     * and ERROR show fixed localized texts and ignore the value.
     */
    public static String textFor(SensorReading reading, Sensor.SensorType sensorType, Context context) {
        String text = null;
        if (reading == null) {
            text = "";
        } else {
            switch (reading.status) {
                case OK:
                    text = ExportUtils.formatValue(context, reading.value, sensorType);
                    break;
                case OUT:
                    text = context.getString(R.string.view_sensor_value_out);
                    break;
                case ERROR:
                    text = context.getString(R.string.view_sensor_value_error);
                    break;
            }
        }
        return text;
    }

    @Override
    public final String toString() {
        // An OK reading of 1.5 prints as "OK 1.5".
        return status + " " + value;
    }

    public enum ReadingStatus {
        OK, OUT, ERROR
    }
}
