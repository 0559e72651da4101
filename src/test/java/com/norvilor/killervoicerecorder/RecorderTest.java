/*
 * Robolectric tests that record through RecordingActivity or SimpleRecsActivity with a hand-run
 * BackgroundRecordingService. They check the file's name, folder and size, the timer label, the
 * notification and the media store insert. start registers the created service as the bind target,
 * taps record, finds the started service intent and delivers onStartCommand itself. stop fills the
 * service's temp file, moves the clocks on, runs one timer tick, taps stop and destroys the
 * service, then returns the file that finalFileName names in storeLoc. record chains the two, and
 * each test builds a fresh screen.
 */
package com.norvilor.killervoicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Taps record, lets the host start and bind the service the screen asked for, writes the
	 * microphone's bytes into its temp file (the device's part), waits, then taps stop.
	 */
	static File record(RecordingActivity screen, int seconds, int bytes) throws Exception {
		return stop(screen, start(screen), seconds, bytes);
	}

	static ServiceController<BackgroundRecordingService> start(RecordingActivity screen) {
		Application app = RuntimeEnvironment.getApplication();
		// The controller's service is created but not started. Its binder is handed to the shadow
		// application so that the screen's bindService connects to this same instance.
		ServiceController<BackgroundRecordingService> host = Robolectric
				.buildService(BackgroundRecordingService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundRecordingService.class), host.get().onBind(null));
		screen.findViewById(R.id.rec).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Other services may be queued first, such as ShakeToRecordService, which showScreen
		// starts. Started intents are therefore skipped until the recording service's intent comes
		// up.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName()
				.equals(BackgroundRecordingService.class.getName()));
		// ServiceController.startCommand would idle the looper, so the host's call is made directly.
		host.get().onStartCommand(started, 0, 1);
		assertTrue(BackgroundRecordingService.serviceStarted);
		return host;
	}

	static File stop(RecordingActivity screen, ServiceController<BackgroundRecordingService> host,
			int seconds, int bytes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No microphone writes the temp file, so the test writes the bytes itself. Their count
		// decides whether the recording survives stop, as the 2047 and 2048 byte test shows.
		Files.write(host.get().audioFile.toPath(), new byte[bytes]);
		// The service's timer reposts itself at once: run it once rather than idling the looper.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		// The wall clock that names the file is the JVM's own: move the start back instead.
		host.get().startTimeInMilli -= seconds * 1000L;
		// The one task run here is the timer tick, which sets the label from the advanced clock:
		// 65 seconds give "01:05".
		shadowOf(Looper.getMainLooper()).runOneTask();
		screen.findViewById(R.id.rec).performClick();
		assertEquals(BackgroundRecordingService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		host.destroy();
		// storeLoc and finalFileName are read after destroy, so the path returned is the one the
		// stop tap saved.
		return new File(host.get().storeLoc, BackgroundRecordingService.finalFileName);
	}

	static String folder() {
		// The folder on primary external storage that the services record into. PlayerTest creates
		// its files here too.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.norvilor.killervoicerecorder/KillerVoiceRecordingsPro";
	}

	@Test
	public void recordButtonRecordsIntoTheFolderAndNotifies() throws Exception {
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		// Before any recording, the timer reads "00:00".
		assertEquals("00:00", RecordingActivity.timer.getText().toString());

		ServiceController<BackgroundRecordingService> host = start(screen);
		ShadowMediaRecorder recorder = shadowOf(host.get().recorder);
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1101 carries both the started title and the completed title, and the
		// second replaces the first.
		assertEquals("Recording Started..", shadowOf(notifications).getNotification(1101)
				.extras.getString(Notification.EXTRA_TITLE));
		File recording = stop(screen, host, 65, 4096);

		assertEquals("01:05", RecordingActivity.timer.getText().toString());
		// 65 seconds give "Duration- 1 min 05 secs". The timestamp holds the date, the hour, the
		// minute and AM or PM, and the extension is the default .3gp.
		assertTrue(recording.getName(), recording.getName().matches(
				"Killer Voice Recording\\. Timestamp- \\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d-[AP]M\\. Duration- 1 min 05 secs\\.3gp"));
		assertEquals(new File(folder(), recording.getName()), recording);
		assertEquals(4096, recording.length());
		assertEquals(recording, new File(RecordingActivity.filePath));
		assertFalse(BackgroundRecordingService.serviceStarted);
		// Without prefInsertIntoMediaStore, nothing is inserted into the media store.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

		Notification done = shadowOf(notifications).getNotification(1101);
		assertEquals("Recording Completed.", done.extras.getString(Notification.EXTRA_TITLE));
		// Opening it shows the recorder screen, which plays the recording.
		Intent opened = shadowOf(done.contentIntent).getSavedIntent();
		// RecordingActivity opened this way reads the playRecording extra and starts the player on
		// the recording.
		RecordingActivity fromNotification = Robolectric
				.buildActivity(RecordingActivity.class, opened).setup().get();
		Intent play = shadowOf(fromNotification).getNextStartedActivity();
		assertEquals(RecordingsPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(recording, new File(play.getStringExtra("filePath")));
		assertEquals(recording.getName(), play.getStringExtra("file"));
	}

	@Test
	public void aSecondRecordingsTimerStartsFromZero() throws Exception {
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		ServiceController<BackgroundRecordingService> host = start(screen);
		// Five seconds of the first recording run. Then stopRecording and a second start command
		// arrive without a stop tap. After five more tasks with no clock advance the label must
		// read "00:00", so the new start resets the elapsed time instead of continuing from
		// "00:05".
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		shadowOf(Looper.getMainLooper()).runOneTask();
		host.get().stopRecording(app);
		host.get().onStartCommand(new Intent(app, BackgroundRecordingService.class), 0, 2);
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}

		assertEquals("00:00", RecordingActivity.timer.getText().toString());
		stop(screen, host, 1, 4096);
	}

	@Test
	public void lastRecordingsNameOpensThePlayer() throws Exception {
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		File recording = record(screen, 5, 4096);

		screen.findViewById(R.id.rec_info).performClick();

		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(recording.getName(), ((TextView) screen.findViewById(R.id.rec_info)).getText());
		RecordingsPlayer player = PlayerTest.open(play);
		assertTrue(player.music.mediaPlayer.isPlaying());
		assertEquals(recording.getName(), player.recInfo.getText().toString());
	}

	@Test
	public void simpleScreenRecordsAndItsNotificationOpensThePlayer() throws Exception {
		// prefSimpleMode makes the completed notification open RecordingsPlayer directly, as
		// asserted at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("prefSimpleMode", true).commit();
		SimpleRecsActivity screen = Robolectric.buildActivity(SimpleRecsActivity.class).setup().get();

		File recording = record(screen, 30, 4096);

		assertEquals("00:30", SimpleRecsActivity.timer.getText().toString());
		// 30 seconds give "30 sec", with no minutes and no plural, unlike "1 min 05 secs" above.
		assertTrue(recording.getName(), recording.getName().endsWith(". Duration- 30 sec.3gp"));
		assertTrue(recording.exists());
		Notification done = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1101);
		Intent opened = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(RecordingsPlayer.class.getName(), opened.getComponent().getClassName());
		assertEquals(recording, new File(opened.getStringExtra("filePath")));
	}

	@Test
	public void recordingsOf2047BytesOrLessAreDeleted() throws Exception {
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		// 2047 bytes is deleted after stop and 2048 is kept. The durations differ so that the two
		// file names differ even within one minute.
		assertFalse(record(screen, 5, 2047).exists());
		assertTrue(record(screen, 6, 2048).exists());
	}

	@Test
	public void formatAndMediaStoreFollowThePreferences() throws Exception {
		// prefFileType "2" switches the output to .amr. The insert preference adds a media store
		// row whose DATA column holds the file's absolute path.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefFileType", "2")
				.putBoolean("prefInsertIntoMediaStore", true).commit();
		// The provider is registered under MediaStore.AUTHORITY so that the insert reaches a
		// provider that accepts it.
		Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();

		File recording = record(screen, 5, 4096);

		assertTrue(recording.getName(), recording.getName().endsWith(".amr"));
		ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver())
				.getInsertStatements().get(0);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals(recording.getAbsolutePath(),
				insert.getContentValues().getAsString(MediaStore.Audio.AudioColumns.DATA));
	}

	/** A device's media provider, which takes a file path from an app that targets SDK 19. */
	public static class DeviceMediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given uri with "1" appended as the new row's uri. The other methods
			// return null or 0.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
