/*
 * Exercises memos through the UI, starting from the memo list that the monitor opens. Helpers open
 * the list, write a text memo or record an audio memo, and confirm the save dialog. The tests then
 * check the list rows, the memos returned by the application database and, for audio, the file on
 * disk and its content URI. writeTextMemo and recordAudioMemo must be called with the memo list on
 * top, and after a successful save the list is on top again. Recording is faked by writing SOUND
 * to the fragment's pending path between the record and stop clicks, so the stored file's bytes
 * are known exactly.
 */
package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.TestApp;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.service.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import app.data.Memo;

/**
 * Memos: the list opened from the monitor's note button, text and audio memos, saving and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {

	/**
	 * These five known bytes stand for the recorded audio. The stored file, the URI stream and the
	 * reported size are all compared with them.
	 */
	private static final byte[] SOUND = {1, 2, 3, 4, 5};

	private static MemoListFragment openList() {
		TestApp.startMain(false);
		// On the monitor, the second bar button opens the memo list.
		TestApp.clickButton(2);
		return (MemoListFragment)TestApp.page();
	}

	private static ArrayList<Memo> memos() {
		return TabletMeasure.getDatabase(TestApp.main).getMemos();
	}

	private static AlertDialog latestDialog() {
		// Pending looper work runs first, so the dialog just requested is the one returned.
		TestApp.idle();
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/** The save dialog's name field set to name (null keeps its prefill), then OK. */
	private static String saveAs(String name) {
		AlertDialog dialog = latestDialog();
		EditText text = dialog.findViewById(R.id.dialog_save_memo_text);
		// The prefill is read before anything changes, so callers can check the name the dialog
		// proposed.
		String prefill = text.getText().toString();
		if (name != null) {
			text.setText(name);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		return prefill;
	}

	/** From the memo list: a new text memo, saved under name. */
	private static void writeTextMemo(String name, String content) {
		// On the memo list, the third button starts a new text memo.
		TestApp.clickButton(3);
		MemoTextFragment page = (MemoTextFragment)TestApp.page();
		page.nameEdit.setText(name);
		page.contentEdit.setText(content);
		// The fourth button on the text page saves. Keeping the dialog's prefill stores the name
		// typed above, as the list check later shows.
		TestApp.clickButton(4);
		saveAs(null);
	}

	/** From the memo list: a new audio memo recorded (SOUND as the microphone) and saved under name. */
	private static void recordAudioMemo(String name) throws Exception {
		// On the memo list, the fourth button starts a new audio memo.
		TestApp.clickButton(4);
		MemoAudioFragment page = (MemoAudioFragment)TestApp.page();
		page.getView().findViewById(R.id.fragment_memo_audio_edit_record).performClick();
		assertTrue(page.recording);
		// The fake microphone output goes to the path the fragment records to, after recording
		// starts and before stop, so the saved memo carries exactly these bytes.
		Files.write(new File(page.pendingPath).toPath(), SOUND);
		page.getView().findViewById(R.id.fragment_memo_audio_edit_stop).performClick();
		assertFalse(page.recording);
		// Save on the audio page, replacing the proposed name with the given one.
		TestApp.clickButton(4);
		saveAs(name);
	}

	private static View row(MemoListFragment list, int i) {
		return list.listContainer.getChildAt(i);
	}

	private static String rowName(MemoListFragment list, int i) {
		return ((TextView)row(list, i).findViewById(R.id.list_item_memo_name)).getText().toString();
	}

	@Test
	public void textMemoIsListedReopenedAndUpdatedInPlace() {
		MemoListFragment list = openList();
		writeTextMemo("shopping", "bread");

		// The page is fetched again after the save, because the top page has changed since
		// openList returned.
		list = (MemoListFragment)TestApp.page();
		assertEquals(1, list.listContainer.getChildCount());
		assertEquals("shopping", rowName(list, 0));

		// Clicking the row reopens the memo in the text page, with its stored name and content.
		row(list, 0).performClick();
		MemoTextFragment page = (MemoTextFragment)TestApp.page();
		assertEquals("shopping", page.nameEdit.getText().toString());
		assertEquals("bread", page.contentEdit.getText().toString());

		page.contentEdit.setText("bread, milk");
		TestApp.clickButton(4);
		// Saving an opened memo updates that memo: there is still one row and one stored memo, now
		// with the new content.
		saveAs(null);

		list = (MemoListFragment)TestApp.page();
		assertEquals(1, list.listContainer.getChildCount());
		assertEquals(1, memos().size());
		assertEquals("bread, milk", memos().get(0).data);
	}

	@Test
	public void audioMemoIsStoredUnderTheMemoFolderAndServedByItsUri() throws Exception {
		openList();
		recordAudioMemo("voice");

		Memo memo = memos().get(0);
		// Type 2 is the audio kind here. Its data field holds a file path instead of text.
		assertEquals(2, memo.type);
		assertEquals("voice", memo.name);
		File file = new File(memo.data);
		// Audio files sit in a memos folder directly under the app's files directory.
		assertEquals(new File(TestApp.main.getFilesDir(), "memos"), file.getParentFile());
		assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

		// Not closed: Robolectric's descriptor close needs java.io opened to it, which the build does not.
		Uri uri = Uri.parse(FileProvider.contentUri + "/memo/audio/" + memo.id);
		InputStream in = TestApp.main.getContentResolver().openInputStream(uri);
		// The provider path /memo/audio/ plus the memo id streams exactly the stored file's bytes.
		assertArrayEquals(SOUND, in.readAllBytes());

		// no projection: the default columns
		Cursor cursor = TestApp.main.getContentResolver().query(uri, null, null, null, null);
		// A row describing the memo comes back even without a projection.
		assertTrue(cursor.moveToFirst());
		// The display name is the memo name plus .3gp, and the size is the file's five bytes.
		assertEquals("voice.3gp", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(SOUND.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
	}

	@Test
	public void newAudioMemoWithNothingRecordedIsNotSaved() {
		openList();
		// This starts an audio memo and presses save at once, with nothing recorded.
		TestApp.clickButton(4);
		TestApp.clickButton(4);
		saveAs("silence");

		// Saving with nothing recorded shows this toast, stores no memo and stays on the audio
		// page.
		assertEquals(TestApp.main.getString(R.string.main_memo_audio_nothing_recorded), ShadowToast.getTextOfLatestToast());
		assertTrue(memos().isEmpty());
		assertTrue(TestApp.page() instanceof MemoAudioFragment);
	}

	@Test
	public void deletesOnlyTheCheckedMemosWithTheirFiles() throws Exception {
		MemoListFragment list = openList();
		writeTextMemo("first", "a");
		recordAudioMemo("second");
		writeTextMemo("third", "c");
		// getMemo(2) is taken as the audio memo, the second one saved. Its file must exist now, or
		// the deletion check at the end would prove nothing.
		File sound = new File(TabletMeasure.getDatabase(TestApp.main).getMemo(2).data);
		assertTrue(sound.isFile());

		list = (MemoListFragment)TestApp.page();
		// Pressing delete with nothing checked must open no dialog: the latest dialog is the same
		// object before and after, and a toast explains instead.
		Dialog before = ShadowDialog.getLatestDialog();
		TestApp.clickButton(2);
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(TestApp.main.getString(R.string.main_no_memo_selected), ShadowToast.getTextOfLatestToast());
		assertEquals(3, memos().size());

		// Rows are matched by name, not by position, so every row except "first" is checked
		// whatever order the list uses.
		for (int i = 0; i < 3; i++) {
			((CheckBox)row(list, i).findViewById(R.id.list_item_memo_checked)).setChecked(!"first".equals(rowName(list, i)));
		}
		TestApp.clickButton(2);
		// Confirm the deletion dialog.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		assertEquals(1, list.listContainer.getChildCount());
		assertEquals("first", rowName(list, 0));
		assertEquals(1, memos().size());
		// Deleting the audio memo also removes its file from disk.
		assertFalse(sound.exists());
	}

	@Test
	public void backOnATextMemoAsksForTheNameAndAnEmptyOneTakesTheDefault() {
		openList();
		writeTextMemo("one", "x");
		// A second text memo is started while one is already stored. Below, the default name is
		// formatted with 2.
		TestApp.clickButton(3);
		((MemoTextFragment)TestApp.page()).contentEdit.setText("y");

		// Back on an unsaved text memo opens the save dialog, tagged save_memo, instead of leaving
		// the page.
		TestApp.main.onBackPressed();
		TestApp.idle();
		assertNotNull(TestApp.main.getFragmentManager().findFragmentByTag("save_memo"));
		// The dialog proposes the default name, and confirming with an empty name stores that
		// default.
		assertEquals(TestApp.main.getString(R.string.memo_default_text, 2), saveAs(""));

		assertEquals(2, memos().size());
		// The new memo is at index 0, ahead of "one", in the list returned by the database.
		assertEquals(TestApp.main.getString(R.string.memo_default_text, 2), memos().get(0).name);
	}
}
