/*
 * Drives the campaign dataset page end to end under Robolectric. Each test starts from a fresh
 * dataset on a campaign with two DIGINIP points. Sensor events are simulated by calling the main
 * activity's listener methods directly, and the stored CampaignData rows are then checked through
 * the app's database. After clicks on views, dialogs and TestApp's numbered buttons, TestApp.idle
 * lets posted work and dialogs appear before the next step looks for them.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.TestApp;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.data.Campaign;
import app.data.CampaignData;
import app.data.CampaignDatabase;
import app.data.CampaignPoint;
import app.data.MeasurementRecord;
import app.data.Memo;
import app.data.Sensor;
import app.data.SensorReading;

/**
 * Campaign datasets: a round of measurements over a campaign's two DIGINIP points,
 * started from the campaign list, measured with a sensor of the test's making.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignDatasetTest {

	/**
	 * These are the ids of the two campaign points made in setup, used to find their marks and
	 * their CampaignData rows.
	 */
	private int p1;
	private int p2;

	private static CampaignDatabase db() {
		return TabletMeasure.getDatabase(TestApp.main);
	}

	/** A campaign "Site" with two DIGINIP points; its row's "new dataset" on the campaign list. */
	@Before
	public void startDataset() throws Exception {
		// AsyncTasks run on the calling thread, so database and export work finish before the next
		// assert.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestApp.startMain(false);
		File picture = new File(TestApp.main.getFilesDir(), "site.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream os = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// The 40x30 PNG written above becomes the campaign background, with an identity matrix.
		Campaign c = db().insertCampaign("Site", new Date(), picture.getPath(), new Matrix());
		// Both points are DIGINIP, with targets 1.5 and 2.5, at the quarter and three-quarter
		// positions of the picture.
		p1 = db().insertCampaignPoint(c.id, Sensor.SensorType.DIGINIP, 0.25f, 0.25f, new JSONObject("{\"t\":1.5}")).id;
		p2 = db().insertCampaignPoint(c.id, Sensor.SensorType.DIGINIP, 0.75f, 0.75f, new JSONObject("{\"t\":2.5}")).id;

		TestApp.clickButton(5);
		TestApp.main.findViewById(R.id.fragment_more_actions_campaign).performClick();
		// Row 0 is the campaign. Its new-dataset button opens a dataset page that starts with one
		// data entry per point, hence the size of 2.
		row(0).findViewById(R.id.list_item_campaign_new_dataset).performClick();
		assertEquals(2, page().dataList.size());
	}

	private static View row(int index) {
		return ((DatasetListFragment) TestApp.page()).listContainer.getChildAt(index);
	}

	private static CampaignDatasetFragment page() {
		return (CampaignDatasetFragment) TestApp.page();
	}

	private static View mark(int pointId) {
		// Point marks are tagged with their point id, so the lookup does not depend on child
		// order.
		return page().pointsLayout.findViewWithTag(pointId);
	}

	private static AlertDialog dialog() {
		// Idling first lets a dialog posted by the last click be shown, so the latest dialog is
		// the one just opened.
		TestApp.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		TestApp.idle();
	}

	/** Sensor 0 connected, reporting its type as revision and a reading, as the service tells Main. */
	private static void connect(String revision, double value) {
		// The old state is kept before the change so it can be passed to onSensorStateChanged
		// along with the updated sensor.
		Sensor sensor = TestApp.service.sensors[0];
		Sensor.ConnectionState previous = sensor.state;
		sensor.sSwRevision = revision;
		sensor.state = Sensor.ConnectionState.CONNECTED;
		TestApp.main.onSensorStateChanged(sensor, previous);
		// The reading is sent for sensor index 0, the slot that readings[0] of the saved record is
		// later checked at.
		TestApp.main.onValueChanged(0, new SensorReading(SensorReading.ReadingStatus.OK, value));
	}

	/** The point's details, its measure button, then the sensor's own save button: pressed, then released. */
	private static void measure(int pointId) {
		mark(pointId).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// The details dialog's positive button leads to page 15, the same page the first test
		// reaches by long click and casts to MonitorFragment.
		assertEquals(15, TestApp.page().getPageId());
		// The tests expect this press-and-release pair to store the current reading on the point.
		TestApp.main.onSaveButtonChanged(true);
		TestApp.main.onSaveButtonChanged(false);
		TestApp.idle();
	}

	@Test
	public void measurePageRefusesAWrongSensorAndKeepsTheRightOnesReadingOnItsPoint() {
		int dataset = page().dataset.id;
		// With a DIGIMATIC sensor on a DIGINIP point, the long-click measure page shows the
		// wrong-type message where the target would be.
		connect("DIGIMATIC 1.0", 0.3);
		mark(p1).performLongClick();
		MonitorFragment measure = (MonitorFragment) TestApp.page();
		assertEquals(TestApp.main.getString(R.string.measure_wrong_type), measure.targetText.getText().toString());
		// Saving with the wrong sensor keeps page 15 open and repeats the message as a toast.
		TestApp.clickButton(3);
		assertEquals(15, TestApp.page().getPageId());
		assertEquals(TestApp.main.getString(R.string.measure_wrong_type), ShadowToast.getTextOfLatestToast());
		// the system's back (Robolectric's Activity.onBackPressed only finishes)
		TestApp.main.getFragmentManager().popBackStackImmediate();

		// With a matching DIGINIP sensor, 0.42 is the value expected later in the saved record.
		connect("DIGINIP 1.0", 0.42);
		measure(p1);

		assertTrue(page().modified);
		assertTrue(mark(p1).isActivated());
		// Leaving the page stores the modified dataset: p1 gets the record, and p2's data stays
		// null.
		TestApp.main.onBackPressed();
		TestApp.idle();
		assertEquals(0.42, MeasurementRecord.fromJson(data(dataset, p1).data).readings[0].value, 0);
		assertNull(data(dataset, p2).data);

		// Row 1 is the dataset under the campaign. Both a click and a long click reopen that same
		// dataset, with p1 still marked as measured.
		row(1).performClick();
		assertEquals(dataset, page().dataset.id);
		assertTrue(mark(p1).isActivated());
		assertFalse(mark(p2).isActivated());
		TestApp.main.onBackPressed();
		row(1).performLongClick();
		assertEquals(dataset, page().dataset.id);
	}

	@Test
	public void measuredDigimaticPointOpensWithoutItsMeasureButton() throws Exception {
		// The point is switched to DIGIMATIC so that a DIGIMATIC sensor matches it.
		db().updateCampaignPoint(new CampaignPoint(p1, Sensor.SensorType.DIGIMATIC, 0.25f, 0.25f, new JSONObject("{\"t\":1.5}")));
		connect("DIGIMATIC 1.0", 0.3);
		measure(p1);

		mark(p1).performClick();
		// For an already measured point, the details dialog hides its positive (measure) button.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	/**
	 * A linear search over the dataset's rows, returning null when no row belongs to the point.
	 */
	private static CampaignData data(int dataset, int pointId) {
		for (CampaignData cd : db().getCampaignDataList(dataset)) {
			if (cd.campaignPointId == pointId) {
				return cd;
			}
		}
		return null;
	}

	@Test
	public void textMemoIsLinkedToItsPointExportedInTheZipAndTheDatasetNamedOnDone() throws Exception {
		CampaignDatasetFragment page = page();
		mark(p2).performClick();
		// The neutral button on the point's details leads to a list where item 0 opens the text
		// memo editor.
		press(AlertDialog.BUTTON_NEUTRAL);
		shadowOf(dialog()).clickOnItem(0);
		TestApp.idle();
		MemoTextFragment editor = (MemoTextFragment) TestApp.page();
		editor.nameEdit.setText("Crack");
		editor.contentEdit.setText("hairline crack");
		TestApp.clickButton(4);
		press(AlertDialog.BUTTON_POSITIVE);

		// Saving the memo returns to the same fragment instance, not a new one.
		assertTrue(page == page());
		Integer memoId = data(page.dataset.id, p2).memoId;
		assertNotNull(memoId);
		Memo memo = db().getMemo(memoId);
		assertEquals("hairline crack", memo.data);
		// The memo is linked only to p2's row.
		assertNull(data(page.dataset.id, p1).memoId);

		// This makes sure the next started activity is the one from this export, not an earlier
		// one.
		shadowOf(TestApp.main).clearNextStartedActivities();
		TestApp.clickButton(2);
		press(AlertDialog.BUTTON_POSITIVE);
		// The started activity is a chooser, so the actual share intent sits in its EXTRA_INTENT.
		Intent share = shadowOf(TestApp.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.belnebex.android.tabletmeasure.files/campaign/dataset/" + page.dataset.name + ".zip", uri.toString());

		// read as the app it is shared with would (not closed: Robolectric's close of a provider's
		// stream needs java.io opened to it on Java 17)
		byte[] shared = TestApp.main.getContentResolver().openInputStream(uri).readAllBytes();
		Map<String, byte[]> zip = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(shared))) {
			// Each entry is read fully into memory, keyed by its name.
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				zip.put(e.getName(), bytes.toByteArray());
			}
		}
		String prefix = "files/" + page.dataset.name + " - ";
		// Memo files are numbered by the 1-based position of the point's entry in dataList: at
		// index 1, the file is note-text-#2.txt.
		int number = page.dataList.indexOf(page.dataFor(p2)) + 1;
		// The five entries are the readme, the two pictures, the text memo and the CSV.
		assertEquals(5, zip.size());
		assertTrue(new String(zip.get("readme.txt")).startsWith("This archive"));
		for (String picture : new String[] { "data.png", "index.png" }) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(zip.get(prefix + picture), 0, zip.get(prefix + picture).length);
			// Both exported pictures are as wide as the on-screen background view.
			assertEquals(page.backgroundView.getWidth(), bitmap.getWidth());
		}
		assertEquals("Crack\n\nhairline crack", new String(zip.get(prefix + "note-text-#" + number + ".txt")));
		// With a limit of -1 the split keeps the empty piece after the last CRLF, so length - 1
		// counts three CRLF-terminated lines.
		assertEquals(3, new String(zip.get(prefix + "data.csv")).split("\r\n", -1).length - 1);

		// "done" on a changed dataset asks for its name
		TestApp.clickButton(4);
		((EditText) dialog().findViewById(R.id.dialog_save_campaign_dataset_text)).setText("Round 1");
		// Naming the changed dataset returns to page 4 and stores the name.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, TestApp.page().getPageId());
		assertEquals("Round 1", db().getCampaignDataset(page.dataset.id).name);
	}

	@Test
	public void datasetWithNothingMeasuredIsDeletedOnBack() {
		int dataset = page().dataset.id;
		// Backing out with nothing measured removes the dataset and all its data rows.
		TestApp.main.onBackPressed();
		TestApp.idle();

		assertNull(db().getCampaignDataset(dataset));
		assertTrue(db().getCampaignDataList(dataset).isEmpty());
		// Only the campaign row is left in the list.
		assertEquals(1, ((DatasetListFragment) TestApp.page()).listContainer.getChildCount());
	}
}
