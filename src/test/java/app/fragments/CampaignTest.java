/*
 * Tests the campaign editor and campaign list through their views. A campaign is built from a PNG
 * returned as a gallery result, given points by touch events and a DIGINIP target dialog, and
 * saved under a name. It is then reopened, edited, exported, imported again through a view intent,
 * copied and deleted. The helpers chain: newCampaign places the picture, and savedCampaign adds
 * two points and saves. Results are checked in the editor's fields, the files on disk and the
 * database tables' row counts.
 */
package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import app.data.Campaign;
import app.data.CampaignDatabase;
import app.data.CampaignPoint;
import app.data.Sensor;

/**
 * Campaigns: made from a picked picture in the editor, listed, exported, imported and
 * deleted, all from the campaign list of the more-actions page.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	/**
	 * A 40x30 PNG filled with one color, handed to the editor as the gallery's pick.
	 */
	private File picture;

	@Before
	public void openCampaignList() throws Exception {
		// AsyncTasks run where they are started; their results still go through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestApp.startMain(false);
		TestApp.clickButton(5);
		TestApp.main.findViewById(R.id.fragment_more_actions_campaign).performClick();
		// Page 4 is the campaign list that other tests return to and check against.
		assertEquals(4, TestApp.page().getPageId());
		picture = new File(TestApp.main.getCacheDir(), "picked.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		try (FileOutputStream os = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	private static CampaignDatabase db() {
		return TabletMeasure.getDatabase(TestApp.main);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pick(int item) {
		// Idling before the click makes sure the list dialog is showing. Idling after it lets the
		// click's results be processed before the next step.
		TestApp.idle();
		shadowOf(dialog()).clickOnItem(item);
		TestApp.idle();
	}

	private static void ok() {
		TestApp.idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** A finger on the editor's page, from the first point to the last. */
	private static void touch(CampaignFragment editor, float... xy) {
		// All events share one down time and event time; only the action and the position change.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is DOWN, the last is UP and any pairs between are MOVE. Two pairs at
			// one spot make a tap, while 10,10,30,20,30,20 drags by (20, 10) and lifts.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			editor.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
		}
		TestApp.idle();
	}

	/** "New campaign", "gallery", and the gallery's answer: the editor, picture placed ("done"). */
	private CampaignFragment newCampaign() {
		TestApp.clickButton(4);
		// Item 1 starts an activity for result with request code 2, and the test then delivers its
		// answer by hand.
		pick(1);
		assertEquals(2, shadowOf(TestApp.main).getNextStartedActivityForResult().requestCode);
		TestApp.main.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CampaignFragment editor = (CampaignFragment) TestApp.page();
		assertEquals(1, editor.mode);
		// Drags the picture 20 right and 10 down before it is confirmed; the reopen test checks
		// this translation.
		touch(editor, 10, 10, 30, 20, 30, 20);
		TestApp.clickButton(3);
		// Button 3 moves the editor from mode 1 to mode 2.
		assertEquals(2, editor.mode);
		return editor;
	}

	/** Taps the picture, picks DIGINIP and enters the target. */
	private static void addPoint(CampaignFragment editor, float x, float y, String target) {
		touch(editor, x, y, x, y);
		// Item 0 of the point-type list is DIGINIP, whose dialog has the target field.
		pick(0);
		((EditText) dialog().findViewById(R.id.dialog_campaign_details_diginip_target)).setText(target);
		ok();
	}

	/** A saved campaign "Hall" with points at (1/4, 1/5) and (3/4, 4/5); back on the list. */
	private CampaignFragment savedCampaign() {
		CampaignFragment editor = newCampaign();
		// Points are placed in pixels, but (w/4, h/5) is expected back as (0.25, 0.2), a fraction
		// of this layout's size.
		float w = editor.pointsLayout.getWidth();
		float h = editor.pointsLayout.getHeight();
		addPoint(editor, w / 4, h / 5, "12.5");
		addPoint(editor, 3 * w / 4, 4 * h / 5, "-3");
		TestApp.clickButton(4);
		((EditText) dialog().findViewById(R.id.dialog_save_campaign_text)).setText("Hall");
		ok();
		return editor;
	}

	private static void assertPoint(CampaignPoint pt, float x, float y, double target) {
		assertEquals(x, pt.posX, 1e-4);
		assertEquals(y, pt.posY, 1e-4);
		// optDouble gives NaN when the key is absent, so a missing target fails the exact
		// comparison.
		assertEquals(target, pt.data.optDouble("t"), 0);
	}

	private static View row(int index) {
		return ((DatasetListFragment) TestApp.page()).listContainer.getChildAt(index);
	}

	@Test
	public void pickedPictureWithTwoPointsIsSavedListedAndReopened() throws Exception {
		savedCampaign();

		assertEquals("Hall", ((TextView) row(0).findViewById(R.id.list_item_campaign_name)).getText().toString());
		row(0).performClick();
		CampaignFragment reopened = (CampaignFragment) TestApp.page();
		Campaign campaign = reopened.campaign;
		assertEquals("Hall", campaign.name);
		assertPoint(reopened.points.get(0), 0.25f, 0.2f, 12.5);
		assertPoint(reopened.points.get(1), 0.75f, 0.8f, -3);
		assertEquals(2, reopened.pointsLayout.getChildCount());
		// The stored background is a byte-for-byte copy of the picked file.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(campaign.backgroundFilename).toPath()));
		// the picture is where it was moved
		assertEquals(View.GONE, reopened.progressView.getVisibility());
		// The image matrix keeps the (20, 10) drag from newCampaign as its translation.
		float[] m = new float[9];
		reopened.backgroundView.getImageMatrix().getValues(m);
		assertEquals(20, m[Matrix.MTRANS_X], 0);
		assertEquals(10, m[Matrix.MTRANS_Y], 0);
	}

	@Test
	public void pointIsMovedByItsNextTapAndDeleted() {
		savedCampaign();
		row(0).performClick();
		CampaignFragment editor = (CampaignFragment) TestApp.page();
		int first = editor.points.get(0).id;
		int second = editor.points.get(1).id;

		// Menu item 1 sets actionPending, which is cleared by the next tap on the picture, and
		// that tap moves the point there.
		editor.pointsLayout.getChildAt(0).performLongClick();
		pick(1);
		assertTrue(editor.actionPending);
		float x = editor.pointsLayout.getWidth() / 2f;
		float y = editor.pointsLayout.getHeight() / 2f;
		touch(editor, x, y, x, y);
		assertFalse(editor.actionPending);
		editor.pointsLayout.getChildAt(1).performLongClick();
		// Item 2 of the same menu deletes the second point and its mark.
		pick(2);
		assertEquals(1, editor.pointsLayout.getChildCount());

		// Leaving saves the edits: one point is left, keeping its id and target, with its position
		// now the centre (0.5, 0.5).
		TestApp.main.onBackPressed();
		TestApp.idle();
		List<CampaignPoint> points = db().getCampaignPoints(editor.campaign.id);
		assertEquals(1, points.size());
		assertEquals(first, points.get(0).id);
		assertPoint(points.get(0), 0.5f, 0.5f, 12.5);
		assertEquals(null, db().getCampaignPoint(second));
	}

	@Test
	public void leavingACampaignWithoutPointsDeletesIt() {
		CampaignFragment editor = newCampaign();
		File background = new File(editor.campaign.backgroundFilename);
		assertTrue(background.exists());

		// A campaign with no points is removed on leaving, together with its background file, and
		// the list shows its empty view.
		TestApp.main.onBackPressed();

		assertEquals(4, TestApp.page().getPageId());
		assertTrue(db().getCampaigns().isEmpty());
		assertFalse(background.exists());
		assertEquals(View.VISIBLE, ((DatasetListFragment) TestApp.page()).emptyView.getVisibility());
	}

	@Test
	public void exportedCampaignIsImportedBackFromAViewIntent() throws Exception {
		CampaignFragment editor = savedCampaign();
		Campaign original = editor.campaign;
		// Forty more points at i/40 and 1 - i/40 with target i, added straight to the database,
		// give 42 points for the export.
		for (int i = 0; i < 40; i++) {
			db().insertCampaignPoint(original.id, Sensor.SensorType.DIGIMATIC, i / 40f, 1 - i / 40f, new JSONObject().put("t", i));
		}

		shadowOf(TestApp.main).clearNextStartedActivities();
		row(0).findViewById(R.id.list_item_campaign_export).performClick();
		TestApp.idle();
		Intent share = shadowOf(TestApp.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The export is named after the campaign, with the .tmc extension, under the provider's
		// campaign path.
		assertEquals("content://com.belnebex.android.tabletmeasure.files/campaign/Hall.tmc", zip.toString());

		// a file manager opens the shared file with the app
		TestApp.main.onNewIntent(new Intent(Intent.ACTION_VIEW, zip));
		// After the new intent the test pauses and resumes the activity before it expects the
		// import to have opened the editor.
		new Instrumentation().callActivityOnPause(TestApp.main);
		new Instrumentation().callActivityOnResume(TestApp.main);
		TestApp.idle();

		Campaign imported = ((CampaignFragment) TestApp.page()).campaign;
		// The import makes a new campaign with the same name, an identical picture and all 42
		// points.
		assertTrue(imported.id != original.id);
		assertEquals("Hall", imported.name);
		assertArrayEquals(Files.readAllBytes(new File(original.backgroundFilename).toPath()),
				Files.readAllBytes(new File(imported.backgroundFilename).toPath()));
		List<CampaignPoint> points = db().getCampaignPoints(original.id);
		List<CampaignPoint> copies = db().getCampaignPoints(imported.id);
		assertEquals(42, copies.size());
		// Points are compared by index, so the copy must keep the original's order.
		for (int i = 0; i < points.size(); i++) {
			assertEquals(points.get(i).type, copies.get(i).type);
			assertPoint(copies.get(i), points.get(i).posX, points.get(i).posY, points.get(i).data.getDouble("t"));
		}
	}

	private static int count(String table) {
		// Counts rows straight from the SQLite tables, apart from the database class's own
		// queries.
		return (int) DatabaseUtils.queryNumEntries(db().helper.getReadableDatabase(), table);
	}

	@Test
	public void deletingACheckedCampaignRemovesItsPointsAndDatasetsButNotItsCopy() {
		Campaign original = savedCampaign().campaign;
		// Opens a dataset page (id 6) on the original. Button 4 there returns to the list, and the
		// counts below still find that dataset.
		row(0).findViewById(R.id.list_item_campaign_new_dataset).performClick();
		assertEquals(6, TestApp.page().getPageId());
		TestApp.clickButton(4);
		// Copying opens the copy in the editor; backing out keeps it, since it has the two copied
		// points.
		row(0).findViewById(R.id.list_item_campaign_copy).performClick();
		Campaign copy = ((CampaignFragment) TestApp.page()).campaign;
		TestApp.main.onBackPressed();
		TestApp.idle();
		// Before deleting there are two campaigns with two points each and one dataset on the
		// original, holding one data row per point.
		assertEquals(2, count("Campaign"));
		assertEquals(4, count("CampaignPoint"));
		assertEquals(1, count("CampaignDataset"));
		assertEquals(2, count("CampaignData"));

		// With nothing checked, button 2 opens no new dialog, so the latest dialog is still the
		// earlier one.
		AlertDialog before = dialog();
		TestApp.clickButton(2);
		assertTrue(dialog() == before);

		// rows: the copy (newest), the original, the original's dataset
		row(1).findViewById(R.id.list_item_campaign_checked).performClick();
		TestApp.clickButton(2);
		// Confirming deletes the checked original with its points, dataset, data rows and
		// background file, while the copy and its two points stay.
		ok();

		assertEquals(null, db().getCampaign(original.id));
		assertFalse(new File(original.backgroundFilename).exists());
		assertEquals(2, db().getCampaignPoints(copy.id).size());
		assertTrue(new File(copy.backgroundFilename).exists());
		assertEquals(1, count("Campaign"));
		assertEquals(2, count("CampaignPoint"));
		assertEquals(0, count("CampaignDataset"));
		assertEquals(0, count("CampaignData"));
		assertEquals(1, ((DatasetListFragment) TestApp.page()).listContainer.getChildCount());
	}
}
