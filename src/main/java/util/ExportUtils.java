package util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Matrix;
import android.widget.Toast;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.analytics.ScreenViewBuilder;
import app.data.FormulaDialogs;
import app.data.MeasurementRecord;
import app.data.Sensor;
import app.data.SensorReading;

/**
 * Helpers shared by the pages: messages, JSON and matrix text, value formatting, the CSV export
 * and screen tracking.
 */
public final class ExportUtils {

	public static void showMessage(Activity activity, String text, int duration, boolean quiet) {
		Toast.makeText(activity, text, duration).show();
	}

	public static void showMessage(Activity activity, int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean isDebugBuild(Context context) {
		// True for builds marked debuggable in their manifest, whatever the build type.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Formulas are offered only when the script engine loads. */
	public static boolean isFormulaSupported(Context context) {
		// Loads the evaluator on every call just to find out.
		return FormulaDialogs.loadEvaluator() != null;
	}

	/** Null for null or text that is not a JSON object. */
	public static JSONObject parseJson(String text) {
		if (text == null) {
			return null;
		}
		// Malformed text gives null rather than an exception, just as null input does.
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String toJsonString(JSONObject json) {
		return json == null ? null : json.toString();
	}

	/** The nine values separated by spaces, as CampaignDatabase.readCampaign parses them. */
	public static String matrixToString(Matrix matrix) {
		if (matrix == null) {
			return null;
		}
		// The values are in row-major order: the identity gives "1.0 0.0 0.0 0.0 1.0 0.0 0.0 0.0
		// 1.0".
		float[] values = new float[9];
		matrix.getValues(values);
		StringBuilder text = new StringBuilder();
		for (float value : values) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(value);
		}
		return text.toString();
	}

	/** The value in the sensor view's pattern; DIGIMATIC gauges take the long one. */
	public static String formatValue(Context context, double value, Sensor.SensorType type) {
		int pattern = type == Sensor.SensorType.DIGIMATIC
				? R.string.view_sensor_value_format_mm_long
				: R.string.view_sensor_value_format_mm;
		// The pattern comes from resources and the separators from the default locale.
		return new DecimalFormat(context.getString(pattern)).format(value);
	}

	/**
	 * Writes a header, then one row a record: its date and, for each sensor slot, the sensor type,
	 * the reading's value and status and the battery voltage. A null record gives an empty row.
	 */
	public static boolean writeCsv(Context context, ArrayList<MeasurementRecord> records, OutputStream os) {
		// Dates are written in the default time zone, without an offset.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		writer.print("date,version");
		for (int i = 1; i <= 2; i++) {
			writer.print(",sensor" + i + "_type,sensor" + i + "_value,sensor" + i + "_status,sensor" + i + "_battery");
		}
		// CRLF line ends follow the header and every row.
		writer.print("\r\n");
		for (MeasurementRecord record : records) {
			if (record != null) {
				writer.print(dateFormat.format(record.date) + "," + csvField(record.swVersion));
				for (int i = 0; i < record.sensors.length; i++) {
					Sensor sensor = record.sensors[i];
					SensorReading reading = record.readings[i];
					writer.print("," + (sensor == null ? "" : sensor.type)
							+ "," + (reading == null ? "" : String.valueOf(reading.value))
							+ "," + (reading == null ? "" : reading.status)
							+ "," + (record.batteryReadings[i] == null ? "" : String.valueOf(record.batteryReadings[i].voltage)));
				}
			}
			// Written for null records too, so the row count always matches the list size.
			writer.print("\r\n");
		}
		writer.flush();
		// PrintWriter swallows IOExceptions, so checkError is the only sign that a write failed.
		return !writer.checkError();
	}

	private static String csvField(String text) {
		// Null gives an empty unquoted field, and inner quotes are doubled: a"b becomes "a""b".
		return text == null ? "" : "\"" + text.replace("\"", "\"\"") + "\"";
	}

	/** Sends a screen-view hit named after the page through the application's tracker. */
	public static void trackScreen(Fragment fragment, Activity activity) {
		ScreenViewBuilder hit = new ScreenViewBuilder();
		// "&cd" carries the screen name, which is the fragment's simple class name.
		hit.set("&cd", fragment.getClass().getSimpleName());
		((TabletMeasure)activity.getApplication()).tracker.send(hit.build());
	}
}
