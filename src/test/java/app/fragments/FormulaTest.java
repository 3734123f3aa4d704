/*
 * Checks formulas at three levels: the formula page in the main activity, its edit dialog, and
 * SensorService applying a per-sensor formula before it tells its listener. Formulas are function
 * source strings kept in the default shared preferences under "formula" and "sensor_formula_0".
 * prefs() is the state each test writes or reads. Every formula is written before the page opens
 * or before the readings are delivered.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.belnebex.android.tabletmeasure.TestApp;
import com.belnebex.android.tabletmeasure.service.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.data.BatteryData;
import app.data.FormulaDialogs;
import app.data.Sensor;
import app.data.SensorReading;

/**
 * Formulas: the formula page, its edit dialog, and the service's per-sensor formulas.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaTest {

	private static SharedPreferences prefs() {
		// These are the application's default preferences, the same store the formula page and the
		// service read from in these tests.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static FormulaFragment openFormulaPage() {
		TestApp.startMain(false);
		TestApp.main.openFormula();
		return (FormulaFragment)TestApp.page();
	}

	@Test
	public void formulaPageShowsTheTransformedReading() {
		// The formula is written with commit, which is synchronous, so it is stored before the
		// page opens.
		prefs().edit().putString("formula", "function(x) { return x * 2; }").commit();
		FormulaFragment page = openFormulaPage();

		// The reading is fed in through the activity's listener callback. 1.5 passed through x * 2
		// gives the 3.0 checked below.
		TestApp.main.onValueChanged(0, new SensorReading(SensorReading.ReadingStatus.OK, 1.5));

		assertEquals(3.0, page.sensorView.currentSensorData.value, 0);
	}

	private static FormulaDialogs.FormulaEditDialog enter(String formula) {
		// On the formula page, the fourth bar button opens the edit dialog. The helper replaces
		// the text, presses OK and returns the dialog, so callers can check whether it closed.
		TestApp.clickButton(4);
		FormulaDialogs.FormulaEditDialog dialog = (FormulaDialogs.FormulaEditDialog)ShadowDialog.getLatestDialog();
		dialog.formulaText.setText(formula);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void editDialogShowsErrorsAndSavesOnlyAWorkingFormula() {
		openFormulaPage();

		// A syntax error makes the error view visible, keeps the dialog open and stores nothing.
		FormulaDialogs.FormulaEditDialog dialog = enter("function(x) { return x * ; }");
		assertEquals(View.VISIBLE, dialog.errorView.getVisibility());
		assertTrue(dialog.isShowing());
		assertNull(prefs().getString("formula", null));

		// This formula parses, but reading a property of x.a fails when it runs on a number. It is
		// still rejected, so a formula must also run without error to be saved.
		dialog = enter("function(x) { return x.a.b; }");
		assertTrue(dialog.errorView.getText().length() > 0);
		assertTrue(dialog.isShowing());
		assertNull(prefs().getString("formula", null));

		// A working formula closes the dialog and is saved exactly as typed.
		dialog = enter("function(x) { return x + 1; }");
		assertFalse(dialog.isShowing());
		assertEquals("function(x) { return x + 1; }", prefs().getString("formula", null));

		// an empty formula is no formula
		dialog = enter("");
		// Entering nothing clears the formula saved just before: the key reads null again.
		assertFalse(dialog.isShowing());
		assertNull(prefs().getString("formula", null));
	}

	@Test
	public void serviceAppliesEachSensorsOwnFormula() {
		TestApp.startMain(false);
		SensorService service = TestApp.service;
		final ArrayList<SensorReading> heard = new ArrayList<>();
		// This listener only records values, so the test sees exactly what the service passes on.
		service.listener = new SensorService.SensorListener() {
			public void onSensorStateChanged(Sensor sensor, Sensor.ConnectionState state) { }
			public void onSensorIdentified(int position) { }
			public void onSensorInfo(int position, BatteryData batteryInfo) { }
			public void onValueChanged(int position, SensorReading value) { heard.add(value); }
			public void onSaveButtonChanged(boolean pressed) { }
			public void onUnitChanged(String text, int position) { }
		};
		// Only sensor 0 gets a formula. Sensor 1 has none, so its value must pass through
		// unchanged.
		prefs().edit().putString("sensor_formula_0", "function(x) { return x - 0.5; }").commit();

		// With the formula applied, 2.0 - 0.5 gives 1.5 for sensor 0, while sensor 1 keeps 2.0.
		service.onSensorValue(0, new SensorReading(SensorReading.ReadingStatus.OK, 2.0));
		service.onSensorValue(1, new SensorReading(SensorReading.ReadingStatus.OK, 2.0));

		assertEquals(1.5, heard.get(0).value, 0);
		assertEquals(2.0, heard.get(1).value, 0);
	}
}
