/*
 * Drives the recordings list through Robolectric. Each test opens the recorder screen, clicks its
 * recordings button and builds the list activity from the intent that click started, so the list
 * is reached the way a user reaches it. Helpers read a row's name from the adapter and run a
 * search by filling the box, clicking and draining the main looper. The tests cover a filled
 * folder and opening the player, an empty folder, partial search in any case, empty and unmatched
 * searches, and a confirmed delete-all.
 */
package com.norvilor.killervoicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {
	@Before
	public void runTasksInline() {
		// Swaps the AsyncTask executor before every test for one that runs each task on the
		// calling thread, so work the screens hand to AsyncTask finishes before the asserts read
		// the list.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/**
	 * Reads the name of the adapter item at position. The cast holds only while the adapter hands
	 * out Item objects, and the placeholder rows for no recordings or no result are read the same
	 * way.
	 */
	static String row(ListView list, int position) {
		return ((Item) list.getAdapter().getItem(position)).getItemName();
	}

	private RecordingsActivity openFromRecorderScreen() {
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		screen.findViewById(R.id.recs).performClick();
		// Robolectric records the started intent rather than launching it, so the list activity is
		// built here from that same intent, extras included.
		Intent list = shadowOf(screen).getNextStartedActivity();
		return Robolectric.buildActivity(RecordingsActivity.class, list).setup().get();
	}

	private void search(RecordingsActivity list, String text) {
		((EditText) list.findViewById(R.id.search_rec_edit)).setText(text);
		list.findViewById(R.id.search_rec_button).performClick();
		// Idling runs what the click posted to the main looper; without it the adapter could still
		// hold the old rows when the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appOpensOnTheRecorderScreen() {
		RecordingActivity.file = "Killer Voice Recording. Duration- 30 sec.3gp";
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.rec).getVisibility());
		assertEquals("00:00", ((TextView) screen.findViewById(R.id.timer)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.recs).getVisibility());
		assertEquals(RecordingActivity.file,
				((TextView) screen.findViewById(R.id.rec_info)).getText().toString());
	}

	@Test
	public void listShowsARowPerRecordingAndOpensThePlayer() throws Exception {
		File recording = PlayerTest.recordings("a.3gp", "b.3gp")[1];
		ListView list = openFromRecorderScreen().getListView();

		assertEquals(2, list.getAdapter().getCount());
		// The test does not rely on a row order, so it looks up where b.3gp is: row 0 if that row
		// is b.3gp, otherwise row 1.
		int position = row(list, 0).equals("b.3gp") ? 0 : 1;
		list.performItemClick(null, position, position);

		Intent play = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(RecordingsPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(recording, new File(play.getStringExtra("filePath")));
	}

	@Test
	public void emptyFolderShowsNoRecordingsAndDisablesDeleteAndSearch() {
		RecordingsActivity activity = openFromRecorderScreen();

		// An empty folder still gives one row, holding the no_rec text, so a count of 1 here does
		// not mean one recording.
		assertEquals(1, activity.getListView().getAdapter().getCount());
		assertEquals(activity.getString(R.string.no_rec), row(activity.getListView(), 0));
		assertFalse(activity.findViewById(R.id.delete_all).isEnabled());
		assertFalse(activity.findViewById(R.id.search_rec_button).isEnabled());
		assertFalse(activity.findViewById(R.id.search_rec_edit).isEnabled());
	}

	@Test
	public void searchMatchesPartOfTheNameInAnyCase() throws Exception {
		PlayerTest.recordings("work_memo_2.3gp", "other.3gp");
		RecordingsActivity activity = openFromRecorderScreen();

		search(activity, "MEMO");

		assertEquals(1, activity.getListView().getAdapter().getCount());
		assertEquals("work_memo_2.3gp", row(activity.getListView(), 0));
	}

	@Test
	public void searchWithAnEmptyBoxOrNoMatch() throws Exception {
		PlayerTest.recordings("other.3gp");
		RecordingsActivity activity = openFromRecorderScreen();

		// An empty query shows the enter_something toast and leaves the rows as they were. A query
		// that matches nothing replaces them with a single no_result row.
		search(activity, "");
		assertEquals(activity.getString(R.string.enter_something), ShadowToast.getTextOfLatestToast());
		assertEquals("other.3gp", row(activity.getListView(), 0));

		search(activity, "memo");
		assertEquals(1, activity.getListView().getAdapter().getCount());
		assertEquals(activity.getString(R.string.no_result), row(activity.getListView(), 0));
	}

	@Test
	public void deleteAllEmptiesTheFolderAfterConfirming() throws Exception {
		File[] files = PlayerTest.recordings("a.3gp", "b.3gp");
		RecordingsActivity activity = openFromRecorderScreen();

		activity.findViewById(R.id.delete_all).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only the positive button of the confirmation is clicked. The looper is then idled so the
		// deletion and the list refresh run before the checks.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(files[0].exists() || files[1].exists());
		// The files go but their folder stays, and the list ends with no rows at all, unlike the
		// single no_rec row an empty folder shows when the list opens.
		assertTrue(files[0].getParentFile().exists());
		assertEquals(0, activity.getListView().getAdapter().getCount());
	}
}
