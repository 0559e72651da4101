/*
 * Robolectric tests that drive RecordingsPlayer through its buttons, seek bar, list rows, swipes
 * and back key, using zero-filled files in the recordings folder. Each test checks the player's
 * labels, its files or the activity it starts next. open gives every data source a 60,000 ms
 * duration before it builds the activity. recordings creates the files and openOn builds the
 * filePath and file extras. confirm presses the positive button of the newest dialog and then
 * drains the main looper. fling fakes a horizontal swipe on the root layout.
 */
package com.norvilor.killervoicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/** Opens the player on an intent; each file decodes as a minute of sound (the device's part). */
	static RecordingsPlayer open(Intent intent) {
		// The provider is static on the shadow, so it is set again before each build. Its 60000
		// makes the total label read "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return Robolectric.buildActivity(RecordingsPlayer.class, intent).setup().get();
	}

	/** Recordings in the folder that the services record into. */
	static File[] recordings(String... names) throws IOException {
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(RecorderTest.folder(), names[i]);
			files[i].getParentFile().mkdirs();
			Files.write(files[i].toPath(), new byte[4096]);
		}
		return files;
	}

	private static RecordingsPlayer openOn(File recording) {
		Intent intent = new Intent().putExtra("filePath", recording.getAbsolutePath())
				.putExtra("file", recording.getName());
		return open(intent);
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click queued on the main looper before the test looks at files
		// or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playsWithMovingLabelsPauseStopAndSeek() throws Exception {
		RecordingsPlayer player = openOn(recordings("a.3gp")[0]);
		MediaPlayer media = player.music.mediaPlayer;
		assertTrue(media.isPlaying());
		assertTrue(media.isLooping());

		// Six seconds of looper time let the label updates run, and the current label may land on
		// 5 or 6 seconds. 5 of 60 seconds is 8.3 percent, so the bar, where 50 maps to 30,000 ms
		// below, reads at least 8.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("1:00", text(player, R.id.songTotalDurationLabel));
		assertTrue(text(player, R.id.songCurrentDurationLabel).matches("0:0[56]"));
		SeekBar bar = player.findViewById(R.id.songProgressBar);
		assertTrue(bar.getProgress() >= 8);

		// Progress 50 on a 60,000 ms file seeks to half of it, which is 30,000 ms.
		bar.setProgress(50);
		player.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, media.getCurrentPosition());

		// The play button toggles: the first tap pauses and the second resumes.
		player.findViewById(R.id.play).performClick();
		assertFalse(media.isPlaying());
		player.findViewById(R.id.play).performClick();
		assertTrue(media.isPlaying());

		player.findViewById(R.id.stop).performClick();
		assertTrue(player.stopped);
		assertEquals("0:00", text(player, R.id.songCurrentDurationLabel));
		// Dragging the bar after stop, or with no recording loaded, seeks nothing. A device's
		// released player throws, as this one now does.
		shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.onStopTrackingTouch(bar);
		// This intent carries no filePath, so the player opened on it has no recording to seek in.
		RecordingsPlayer empty = open(new Intent());
		empty.onStopTrackingTouch((SeekBar) empty.findViewById(R.id.songProgressBar));
	}

	@Test
	public void rowsSwitchTheRecordingAndTheListHidesAndComesBack() throws Exception {
		File[] files = recordings("a.3gp", "b.3gp");
		RecordingsPlayer player = openOn(files[0]);
		View list = player.findViewById(R.id.list_items);
		View restore = player.findViewById(R.id.restore);

		// The test does not assume the list's row order: it clicks whichever row reads b.3gp.
		int position = RecordingsListTest.row(player.getListView(), 0).equals("b.3gp") ? 0 : 1;
		player.getListView().performItemClick(null, position, position);
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(files[1], new File(next.getStringExtra("filePath")));

		player.findViewById(R.id.hide).performClick();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, restore.getVisibility());
		restore.performClick();
		assertEquals(View.VISIBLE, list.getVisibility());

		// A 200-pixel drag from right to left hides the list. A drag from left to right brings it
		// back and also hides the restore button.
		fling(player, 300, 100);
		assertEquals(View.GONE, list.getVisibility());
		fling(player, 100, 300);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, restore.getVisibility());
	}

	private static void fling(Activity activity, float fromX, float toX) {
		View view = activity.findViewById(R.id.mother_layout);
		long t = SystemClock.uptimeMillis();
		// DOWN, then MOVE at the midpoint, then UP, 10 ms apart on the same row, make one swipe
		// from fromX to toX.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test
	public void deleteOnePlaysTheFirstLeftOrOpensTheSimpleScreen() throws Exception {
		File[] files = recordings("a.3gp", "b.3gp");
		RecordingsPlayer player = openOn(files[0]);

		player.findViewById(R.id.delete_rec).performClick();
		confirm();
		assertFalse(files[0].exists());
		// Deleting one of two recordings plays the other. Deleting the last one, below, opens
		// SimpleRecsActivity instead.
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(files[1], new File(next.getStringExtra("filePath")));

		player = open(next);
		player.findViewById(R.id.delete_rec).performClick();
		confirm();
		assertFalse(files[1].exists());
		assertEquals(SimpleRecsActivity.class.getName(),
				shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteAllEmptiesTheFolderAndClosesThePlayer() throws Exception {
		// Background tasks run inline on the calling thread, so the deletion has finished by the
		// time confirm returns.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		File[] files = recordings("a.3gp", "b.3gp");
		RecordingsPlayer player = openOn(files[0]);

		player.findViewById(R.id.delete_all).performClick();
		confirm();

		assertFalse(files[0].exists() || files[1].exists());
		assertTrue(player.isFinishing());
	}

	@Test
	public void shareSendsTheFileOnlyWithANetwork() throws Exception {
		File recording = recordings("a.3gp")[0];
		RecordingsPlayer player = openOn(recording);

		player.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(recording), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// With no active network, the share tap shows the connect_internet_share toast.
		shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		player.findViewById(R.id.share).performClick();
		assertEquals(player.getString(R.string.connect_internet_share),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backOpensTheRecordingsList() throws Exception {
		RecordingsPlayer player = openOn(recordings("a.3gp")[0]);

		player.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(RecordingsActivity.class.getName(),
				shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());
	}

	@Test
	public void editRenamesTheRecordingKeepingItsExtensionAndPlaysIt() throws Exception {
		File recording = recordings("a.3gp")[0];
		RecordingsPlayer player = openOn(recording);
		player.findViewById(R.id.edit_recording).performClick();
		EditRecording editor = Robolectric.buildActivity(EditRecording.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		EditText name = editor.findViewById(R.id.rename_edit);
		// The editor shows the name without its extension.
		assertEquals("a", name.getText().toString());

		name.setText("");
		editor.findViewById(R.id.ok).performClick();
		assertEquals(editor.getString(R.string.enter_something), ShadowToast.getTextOfLatestToast());
		assertTrue(recording.exists());

		name.setText("Meeting notes");
		editor.findViewById(R.id.ok).performClick();
		assertFalse(recording.exists());
		RecordingsPlayer renamed = open(shadowOf(editor).getNextStartedActivity());
		// The renamed file keeps .3gp and stays in the same folder, and the reopened player starts
		// playing it.
		assertEquals("Meeting notes.3gp", renamed.recInfo.getText().toString());
		assertTrue(new File(RecorderTest.folder(), "Meeting notes.3gp").exists());
		assertTrue(renamed.music.mediaPlayer.isPlaying());
	}
}
