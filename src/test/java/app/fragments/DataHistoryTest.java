/*
 * Drives the data history feature end to end under Robolectric. Each test first stores two
 * measurements from the monitor through saveTwice, then reaches the history page by a long press
 * on the save button or through the more-actions page. The tests check two things: the rows in the
 * page's listContainer and the saved values in the application database that saveTwice filled. The
 * export helper needs the history page already on top, because it presses a button there and
 * expects the export dialog and then a chooser started from the main activity.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.TestApp;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.data.BatteryData;
import app.data.SensorReading;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Data history: measurements saved from the monitor, the history page, its reset and CSV export.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHistoryTest {

	/** Saves twice from the monitor (SavedValue is keyed by the date in ms, hence the pause). */
	private static void saveTwice() throws InterruptedException {
		TestApp.startMain(false);
		// Sensor 1's reading and battery, as its GATT handler would leave them.
		TestApp.service.sensors[0].reading = new SensorReading(SensorReading.ReadingStatus.OK, 1.5);
		// The battery value of 2.9 V pairs with the 1.5 reading above. Both show up later, as
		// "1.50 (2.90 V)" in the history row and as ",1.5,OK,2.9," in the CSV.
		TestApp.service.sensors[0].batteryState = new BatteryData(2.9);
		TestApp.clickButton(4);
		// Without the pause, both saves could fall in the same millisecond and share one key,
		// which would leave one history row instead of the two the tests count.
		Thread.sleep(5);
		TestApp.clickButton(4);
	}

	private static AlertDialog latestDialog() {
		// Idling first lets queued main-looper work run, so the dialog has actually been shown
		// before the latest one is fetched.
		TestApp.idle();
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	@Test
	public void longPressOnSaveShowsEverySavedMeasurement() throws Exception {
		saveTwice();

		// The long press goes to the save button's view, index 3 of the bar. A plain click on it
		// saves, and a long press opens the history page instead.
		TestApp.main.buttonBar.buttons[3].view.performLongClick();
		DataHistoryFragment page = (DataHistoryFragment)TestApp.page();

		// There are two rows, one for each save made by saveTwice.
		assertEquals(2, page.listContainer.getChildCount());
		View row = page.listContainer.getChildAt(0);
		assertTrue(((TextView)row.findViewById(R.id.list_item_data_history_date)).getText().length() > 0);
		// Sensor 1 is shown with two decimals and its battery voltage. Sensor 2 never got a
		// reading or a battery state, so its value is empty and its battery reads n/a.
		assertEquals("Sensor 1: 1.50 (2.90 V)\nSensor 2:  (n/a)",
				((TextView)row.findViewById(R.id.list_item_data_history_values)).getText().toString());
	}

	@Test
	public void resetFromMoreActionsEmptiesTheHistory() throws Exception {
		saveTwice();
		// The fifth bar button opens the more-actions page, and the data history entry is clicked
		// there.
		TestApp.clickButton(5);
		TestApp.main.findViewById(R.id.fragment_more_actions_data_history).performClick();
		DataHistoryFragment page = (DataHistoryFragment)TestApp.page();
		assertEquals(2, page.listContainer.getChildCount());

		// On the history page, the second bar button starts the reset, which asks for confirmation
		// before anything is cleared.
		TestApp.clickButton(2);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		assertEquals(0, page.listContainer.getChildCount());
		// The reset empties the stored values as well as the visible list.
		assertTrue(TabletMeasure.getDatabase(TestApp.main).getSavedValues().isEmpty());
	}

	/** Exports under the given name from the history page; returns the chooser's shared URI. */
	private static Uri export(String name) {
		TestApp.clickButton(4);
		AlertDialog dialog = latestDialog();
		EditText text = dialog.findViewById(R.id.dialog_export_data_history_text);
		// The proposed name is "data-", eight digits, a dash, six digits and ".csv". It is
		// replaced before the dialog is confirmed.
		assertTrue(text.getText().toString().matches("data-\\d{8}-\\d{6}\\.csv"));
		text.setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		// The export does not send the file itself: it starts a chooser wrapping an ACTION_SEND,
		// and that intent's EXTRA_STREAM is the URI this helper returns.
		Intent chooser = shadowOf(TestApp.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void exportWritesTheCsvAndSharesItThroughTheProvider() throws Exception {
		saveTwice();
		// Export is pressed from the history page, so the page must be on top before export runs.
		TestApp.main.buttonBar.buttons[3].view.performLongClick();
		TestApp.idle();

		Uri uri = export("history.csv");

		File file = new File(TestApp.main.getFilesDir(), "history.csv");
		String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Lines end in CRLF. A header plus one line per saved value gives three pieces.
		String[] lines = csv.split("\r\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("date,"));
		// The line for the first save carries value, status and battery in that order. lines[1] is
		// also the failure message, so a mismatch prints the actual line.
		assertTrue(lines[1], lines[1].contains(",1.5,OK,2.9,"));

		// Not closed: Robolectric's descriptor close needs java.io opened to it, which the build does not.
		InputStream in = TestApp.main.getContentResolver().openInputStream(uri);
		// Reading through the content resolver must give exactly the bytes on disk, which shows
		// the URI resolves to the same file.
		assertEquals(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		try (Cursor c = TestApp.main.getContentResolver().query(uri,
				new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
			c.moveToFirst();
			assertEquals("history.csv", c.getString(0));
			// The provider reports the file's display name and its byte size as they are on disk.
			assertEquals(file.length(), c.getLong(1));
		}

		// A slash in the chosen name becomes an underscore. The file therefore stays directly in
		// the files directory instead of a subfolder, and the URI's last segment carries the same
		// name.
		Uri slashed = export("a/b.csv");
		assertEquals("a_b.csv", slashed.getLastPathSegment());
		assertTrue(new File(TestApp.main.getFilesDir(), "a_b.csv").isFile());
	}
}
