/*
 * A compound view, inflated from a layout, that shows one sensor's value, battery level, LED and
 * formula indicators and a bar graph. Callers push the connection state, sensor id, unit and
 * readings through setters; most of these store the value and call updateViews, which reads that
 * sensor's preferences and redraws every child. Override readings, when set, take the place of
 * current ones for display. setSensor has to run before the state becomes CONNECTING or CONNECTED,
 * since those branches dereference sensor. setSensor itself only rebuilds the number format.
 */
package com.belnebex.android.tabletmeasure.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import java.text.DecimalFormat;

import app.data.BatteryData;
import app.data.LengthUnit;
import app.data.Sensor;
import app.data.SensorReading;
import app.data.StrapType;

import config.LayoutConfig;

import prefs.PreferenceKeys;

public class SensorView extends FrameLayout {
	public enum SensorViewState {
		NO_BLUETOOTH, SELECT_DEVICE, CONNECTING, CONNECTED
	}

	public enum SensorLayout {
		LEFT, RIGHT, CENTER
	}

	public final ImageView batteryImage;
	public final ImageView ledImage;
	public final ImageView formulaImage;
	public final TextView valueText;
	public final TextView messageText;
	public final BarGraphView barGraph;
	public final View batteryLed;
	/**
	 * Starts as NO_BLUETOOTH and selects which branch of updateViews renders the children.
	 */
	public SensorViewState state;
	/**
	 * Key into the per-sensor preferences for colour, LED and formula that updateViews reads.
	 */
	public int sensorId;
	public Sensor sensor;
	public DecimalFormat valueFormat;
	public LengthUnit unit = LengthUnit.MM;
	public SensorReading currentSensorData;
	public BatteryData currentBatteryData;
	/**
	 * When non-null, these are displayed in place of currentSensorData and currentBatteryData,
	 * which are kept as they are.
	 */
	public SensorReading overrideSensorData;
	public BatteryData overrideBatteryData;
	/**
	 * color, ledOff and hasFormula are reloaded from preferences on every non-demo updateViews, so
	 * setting them directly is overwritten on the next refresh.
	 */
	public int color = Color.GRAY;
	public boolean ledOff;
	public boolean hasFormula;

	public SensorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		state = SensorViewState.NO_BLUETOOTH;
		// unit is already MM here, because field initialisers run before the constructor body, so
		// this always picks the mm pattern.
		valueFormat = new DecimalFormat(context.getString(unit == LengthUnit.MM ? R.string.view_sensor_value_format_mm
				: R.string.view_sensor_value_format_minch));
		inflate(context, R.layout.view_sensor, this);
		batteryImage = findViewById(R.id.view_sensor_battery);
		valueText = findViewById(R.id.view_sensor_value);
		messageText = findViewById(R.id.view_sensor_msg);
		barGraph = findViewById(R.id.view_sensor_bar_graph);
		ledImage = findViewById(R.id.view_sensor_led);
		formulaImage = findViewById(R.id.view_sensor_formula);
		batteryLed = findViewById(R.id.view_sensor_battery_led);
		// The custom typeface is skipped when the view is rendered in the layout editor.
		if (!isInEditMode()) {
			valueText.setTypeface(TabletMeasure.digitalTypeface);
		}
	}

	public final void updateValueFormat() {
		// DIGIMATIC sensors get the long mm pattern whatever unit is selected; every other case
		// follows unit.
		valueFormat = new DecimalFormat(getContext().getString(
				sensor != null && Sensor.typeFromName(getContext(), sensor.sSwRevision) == Sensor.SensorType.DIGIMATIC ? R.string.view_sensor_value_format_mm_long
						: (unit == LengthUnit.MM ? R.string.view_sensor_value_format_mm : R.string.view_sensor_value_format_minch)));
	}

	public final void updateViews() {
		// Demo mode ignores preferences, state and readings entirely.
		if (LayoutConfig.demoMode) {
			// Fixed sample values instead of live sensor data
			messageText.setVisibility(INVISIBLE);
			barGraph.setVisibility(VISIBLE);
			batteryLed.setVisibility(VISIBLE);
			batteryImage.setImageResource(R.drawable.battery_075);
			barGraph.setMaximumValue(41);
			barGraph.setValue(35.3);
			valueText.setText("35.3");
		} else {
			updateValueFormat();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			color = preferences.getInt(PreferenceKeys.colorKey(sensorId), PreferenceKeys.defaultColor(PreferenceKeys.colorKey(sensorId)));
			ledOff = preferences.getBoolean(PreferenceKeys.ledDisabledKey(sensorId), false);
			// Any stored string, even an empty one, counts as having a formula.
			hasFormula = preferences.getString("sensor_formula_" + sensorId, null) != null;
			barGraph.setColor(color);
			valueText.setTextColor(color);
			ledImage.setImageResource(ledOff ? R.drawable.led_off : R.drawable.led_on);
			formulaImage.setVisibility(hasFormula ? View.VISIBLE : View.GONE);
			// Each override is chosen on its own, so an override reading can be shown together
			// with the current battery data.
			SensorReading sensorData = overrideSensorData != null ? overrideSensorData : currentSensorData;
			BatteryData batteryData = overrideBatteryData != null ? overrideBatteryData : currentBatteryData;
			String msg;
			switch (state) {
				case NO_BLUETOOTH:
					messageText.setText(R.string.view_sensor_no_bluetooth);
					messageText.setVisibility(VISIBLE);
					valueText.setText(unit == LengthUnit.MM ? R.string.view_sensor_value_na_mm : R.string.view_sensor_value_na_minch);
					batteryLed.setVisibility(INVISIBLE);
					barGraph.setVisibility(INVISIBLE);
				break;
				case SELECT_DEVICE:
					messageText.setText(R.string.view_sensor_select_device);
					messageText.setVisibility(VISIBLE);
					valueText.setText(R.string.view_sensor_tap);
					batteryLed.setVisibility(INVISIBLE);
					barGraph.setVisibility(INVISIBLE);
				break;
				case CONNECTING:
					// sensor must already be set, or this dereference throws.
					messageText.setText(getContext().getString(R.string.view_sensor_connecting, sensor.address));
					messageText.setVisibility(VISIBLE);
					valueText.setText(unit == LengthUnit.MM ? R.string.view_sensor_value_na_mm : R.string.view_sensor_value_na_minch);
					batteryLed.setVisibility(INVISIBLE);
					barGraph.setVisibility(INVISIBLE);
				break;
				case CONNECTED: {
					// Only the message's text is cleared; its visibility stays as the previous
					// state left it.
					messageText.setText("");
					// The bar is shown only for DIGINIP sensors; GONE means it takes no space for
					// other types.
					barGraph.setVisibility(Sensor.typeFromName(getContext(), sensor.sSwRevision) == Sensor.SensorType.DIGINIP ? VISIBLE : GONE);
					// Without a reading the battery image keeps whatever it showed before; only
					// the LED is hidden.
					if (sensorData == null) {
						batteryLed.setVisibility(INVISIBLE);
						msg = getResources().getString(unit == LengthUnit.MM ? R.string.view_sensor_value_na_mm : R.string.view_sensor_value_na_minch);
					} else {
						if (batteryData != null) {
							// The first four voltages are treated as ascending. Example: with
							// thresholds 3.0, 3.3, 3.6 and 3.9 and a reading of 3.5, the first two
							// tests fail and the third matches, so 50% is shown. A reading exactly
							// equal to thresholds[0] falls through to the empty icon.
							double[] thresholds = sensor.batteryType.voltages;
							if (batteryData.voltage > thresholds[3]) {
								batteryImage.setImageResource(R.drawable.battery_100);
							} else if (batteryData.voltage > thresholds[2] && batteryData.voltage <= thresholds[3]) {
								batteryImage.setImageResource(R.drawable.battery_075);
							} else if (batteryData.voltage > thresholds[1] && batteryData.voltage <= thresholds[2]) {
								batteryImage.setImageResource(R.drawable.battery_050);
							} else if (batteryData.voltage > thresholds[0] && batteryData.voltage <= thresholds[1]) {
								batteryImage.setImageResource(R.drawable.battery_025);
							} else {
								batteryImage.setImageResource(R.drawable.battery_000);
							}
							batteryLed.setVisibility(VISIBLE);
						} else {
							batteryLed.setVisibility(INVISIBLE);
						}
						switch (sensorData.status) {
							case OK: {
								// The raw value is multiplied by the unit's factor before
								// formatting, so the text is in the selected unit.
								msg = valueFormat.format(sensorData.value * unit.factor);
							}
							break;
							case OUT: {
								msg = getContext().getString(R.string.view_sensor_value_out);
							}
							break;
							case ERROR: {
								msg = getContext().getString(R.string.view_sensor_value_error);
							}
							break;
							// Any status other than OUT or ERROR is formatted the same way as OK.
							default: {
								msg = valueFormat.format(sensorData.value * unit.factor);
							}
						}
						// Bar scale comes from the strap type, in the same raw units as
						// sensorData.value.
						barGraph.setMaximumValue(StrapType.strapValue(sensor.strapType));
						// The bar gets the raw, unconverted value, and drops to empty for any
						// status other than OK.
						barGraph.setValue(sensorData.status == SensorReading.ReadingStatus.OK ? sensorData.value : 0);
					}
					valueText.setText(msg);
				}
				break;
			}
		}
	}

	public Sensor getSensor() {
		return sensor;
	}

	public int getSensorId() {
		return sensorId;
	}

	public SensorViewState getState() {
		return state;
	}

	public void setCurrentBatteryData(BatteryData batteryData) {
		currentBatteryData = batteryData;
		updateViews();
	}

	public void setCurrentSensorData(SensorReading sensorData) {
		currentSensorData = sensorData;
		updateViews();
	}

	/**
	 * Update the layout.
	 * 
	 * @param align
	 *            how the value and bar graph should be aligned
	 */
	public void setLayout(SensorLayout align) {
		// These RelativeLayout params take effect only if barGraph and valueText sit inside a
		// RelativeLayout in the inflated view.
		switch (align) {
			case LEFT: {
				// LEFT pins the bar to the right edge and pushes the value text to the bottom
				// right, so the digits sit next to the bar.
				valueText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				barParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				barGraph.setLayoutParams(barParams);
				RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				valueParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				valueParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.view_sensor_bar_graph);
				valueText.setLayoutParams(valueParams);
			}
			break;
			case RIGHT: {
				// RIGHT mirrors LEFT: the bar is pinned to the left edge and the text leans toward
				// it from the bottom left.
				valueText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				barParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				barGraph.setLayoutParams(barParams);
				RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				valueParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.view_sensor_bar_graph);
				valueText.setLayoutParams(valueParams);
			}
			break;
			case CENTER: {
				// CENTER wraps and centres the value text, then lines up the bar's right edge with
				// the text's right edge.
				valueText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				valueParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				valueText.setLayoutParams(valueParams);
				RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				barParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.view_sensor_value);
				barGraph.setLayoutParams(barParams);
			}
			break;
		}
		// New layout params only apply after a fresh layout pass.
		requestLayout();
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
		// The display is not refreshed here; it changes only when updateViews next runs through
		// another setter.
		updateValueFormat();
	}

	public void setSensorId(int id) {
		sensorId = id;
		updateViews();
	}

	public void setState(SensorViewState state) {
		this.state = state;
		updateViews();
	}

	public void setUnit(LengthUnit unit) {
		this.unit = unit;
		updateValueFormat();
		updateViews();
	}
}
