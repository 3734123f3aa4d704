/*
 * Tests the monitor page and the pages reached from its more-actions page by driving the main
 * activity directly. sensor() fills in a service sensor and passes it to the activity through its
 * listener callbacks, and moreAction() opens the more-actions page and clicks an entry. The
 * assertions read page views, the analytics hits kept on the application's tracker, intents
 * started from the activity, and dialogs found through the fragment manager. Each test starts the
 * main activity itself, because the helpers rely on TestApp.main and TestApp.service.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.TestApp;
import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.views.SensorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import app.data.Sensor;
import app.data.SensorReading;
import app.dialog.DateTimePickerDialog;

/**
 * The monitor page's own actions: hold, unit, more actions (status, help, data recorder) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorPageTest {

	/** Sensor i as the service reports it: in the given state, then with a reading. */
	private static void sensor(int i, Sensor.ConnectionState state, double value) {
		Sensor sensor = TestApp.service.sensors[i];
		// The address ends in the sensor index, so sensor 1 reads 00:11:22:33:44:51, as the status
		// test expects.
		sensor.address = "00:11:22:33:44:5" + i;
		sensor.sSwRevision = "DIGINIP";
		sensor.state = state;
		TestApp.main.onSensorStateChanged(sensor, Sensor.ConnectionState.CONNECTING);
		// A reading follows the state change, so the sensor view has a value to display.
		TestApp.main.onValueChanged(i, new SensorReading(SensorReading.ReadingStatus.OK, value));
	}

	private static Page moreAction(int id) {
		// The fifth bar button opens more actions, and the entry is then found on the activity by
		// its id.
		TestApp.clickButton(5);
		TestApp.main.findViewById(id).performClick();
		return TestApp.page();
	}

	@Test
	public void holdFreezesTheValueWhileReadingsArrive() {
		TestApp.startMain(false);
		sensor(0, Sensor.ConnectionState.CONNECTED, 1.5);
		SensorView view = ((MonitorFragment2)TestApp.page()).sensorViews[0];
		// On the monitor, values show with two decimals.
		assertEquals("1.50", view.valueText.getText().toString());

		// The third button toggles hold. While it is held, a new reading leaves the text at 1.50
		// and the button shows as activated.
		TestApp.clickButton(3);
		TestApp.main.onValueChanged(0, new SensorReading(SensorReading.ReadingStatus.OK, 2.25));
		assertEquals("1.50", view.valueText.getText().toString());
		assertTrue(TestApp.main.buttonBar.buttons[2].view.isActivated());

		// Releasing hold shows the last reading received while held, 2.25, not the held 1.50.
		TestApp.clickButton(3);
		assertEquals("2.25", view.valueText.getText().toString());
	}

	@Test
	public void unitChosenInSettingsChangesLabelAndSensorViews() {
		Main main = TestApp.startMain(false);
		sensor(0, Sensor.ConnectionState.CONNECTED, 1.0);
		// mm is the unit before any setting changes.
		assertEquals("mm", main.unitView.getText().toString());

		TestApp.clickButton(1);
		ListView list = ((SettingsFragment)TestApp.page()).getView().findViewById(android.R.id.list);
		// Clicking the first preference opens its choice dialog, and item 1 is chosen, which the
		// label then shows as mil.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		TestApp.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// On the settings page, the third button returns to the monitor.
		TestApp.clickButton(3);

		assertEquals("mil", main.unitView.getText().toString());
		SensorView view = ((MonitorFragment2)TestApp.page()).sensorViews[0];
		// With 1 mil equal to 0.0254 mm, 1.0 mm gives about 39.37 mil, shown with one decimal as
		// 39.4.
		assertEquals("39.4", view.valueText.getText().toString());
	}

	@Test
	public void statusShowsBothSensorLinesAndPagesSendScreenViews() {
		Main main = TestApp.startMain(false);
		// Only sensor 1 is set, so sensor 0 stays disconnected while sensor 1 shows connecting
		// with its address.
		sensor(1, Sensor.ConnectionState.CONNECTING, 0);
		Page status = moreAction(R.id.fragment_more_actions_status);
		assertTrue(status instanceof StatusFragment);
		assertEquals(main.getString(R.string.status_sensor_disconnected),
				((TextView)main.findViewById(R.id.fragment_status_sensor_0)).getText().toString());
		assertEquals(main.getString(R.string.status_sensor_connecting, "00:11:22:33:44:51"),
				((TextView)main.findViewById(R.id.fragment_status_sensor_1)).getText().toString());

		// The tracker keeps hits as key maps. The last two record the status page, sent after the
		// more-actions page.
		List<Map<String, String>> hits = ((TabletMeasure)main.getApplication()).tracker.hits;
		assertEquals("screenview", hits.get(hits.size() - 1).get("&t"));
		assertEquals("StatusFragment", hits.get(hits.size() - 1).get("&cd"));
		assertEquals("MoreActionsFragment", hits.get(hits.size() - 2).get("&cd"));
	}

	@Test
	public void helpOffersTheBundledPdfByContentUri() throws Exception {
		Main main = TestApp.startMain(false);
		// Main copies the PDF to the cache in the background as it starts.
		long size = 0;
		// The resource's bytes are counted to learn the full size the cached copy must reach.
		try (InputStream raw = main.getResources().openRawResource(R.raw.help)) {
			while (raw.read() != -1) {
				size++;
			}
		}
		File copy = new File(main.getExternalCacheDir(), "TabletMeasure.pdf");
		// This polls up to 500 times at 10 ms, about five seconds, until the copy is as long as
		// the resource, so the help action finds a complete file.
		for (int i = 0; i < 500 && copy.length() < size; i++) {
			Thread.sleep(10);
		}
		moreAction(R.id.fragment_more_actions_help);

		// Help starts a chooser around an ACTION_VIEW on a content URI from the app's file
		// provider, with read permission granted to the receiving app.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = view.getData();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", uri.getScheme());
		assertEquals(main.getPackageName() + ".fileprovider", uri.getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		byte[] head = new byte[4];
		// Left open: closing a provider's descriptor needs java.io opened to Robolectric on JDK 17.
		assertEquals(4, main.getContentResolver().openInputStream(uri).read(head));
		// The first four bytes read through the URI are the PDF signature, so the provider serves
		// the copied PDF.
		assertEquals("%PDF", new String(head, "US-ASCII"));
	}

	private static void pick(int year, int month, int day, int hour, int minute) {
		// The picker dialog is found through its fragment tag, select_date_time.
		AlertDialog dialog = (AlertDialog)((DateTimePickerDialog)TestApp.main.getFragmentManager()
				.findFragmentByTag("select_date_time")).getDialog();
		((DatePicker)dialog.findViewById(R.id.select_datetime_date)).updateDate(year, month, day);
		((TimePicker)dialog.findViewById(R.id.select_datetime_time)).setHour(hour);
		((TimePicker)dialog.findViewById(R.id.select_datetime_time)).setMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	@Test
	public void recorderPickersSetTheDatesOnItsButtons() {
		TestApp.startMain(false);
		DataRecorderFragment recorder = (DataRecorderFragment)moreAction(R.id.fragment_more_actions_data_recorder);

		recorder.startAtDateButton.performClick();
		TestApp.idle();
		// DatePicker months start at 0, so month 2 is March and month 11 is December, as the
		// button texts below show.
		pick(2031, 2, 4, 5, 6);
		recorder.endAtDateButton.performClick();
		TestApp.idle();
		pick(2031, 11, 24, 23, 59);

		// Picking a date also checks the radio button that goes with it.
		assertEquals("2031-03-04 05:06", recorder.startAtDateButton.getText().toString());
		assertTrue(recorder.startAtRadio.isChecked());
		assertEquals("2031-12-24 23:59", recorder.endAtDateButton.getText().toString());
		assertTrue(recorder.endAtRadio.isChecked());
	}

	@Test
	public void backOnTheMonitorAsksBeforeQuitting() {
		Main main = TestApp.startMain(false);
		// Back on the monitor does not finish the activity at once; it shows a dialog first.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity finishes only after the dialog is confirmed and the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
