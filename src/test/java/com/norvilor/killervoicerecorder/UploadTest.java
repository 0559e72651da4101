/*
 * Tests cloud uploads against a local folder. Before each test, cloud.folder points at a temporary
 * folder that DropboxAPI.putFile writes into, and AsyncTask work runs inline. One test links an
 * account from the upload screen reached through the player and then uploads. One uploads with no
 * network, and one lets a finished recording save itself when keys are stored and auto-save is on.
 */
package com.norvilor.killervoicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void useTheCloudStandIn() {
		// Set before each test because putFile reads the property on every call; without it,
		// uploads would go to a cloud folder in the shared temp directory and outlive the test.
		System.setProperty("cloud.folder", cloud.getRoot().getPath());
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/**
	 * Where putFile places a recording: the Killer Voice Recordings Pro folder under the cloud
	 * root, keyed by file name only. ShakeTest uses it too.
	 */
	static File inCloud(File cloudRoot, File recording) {
		return new File(cloudRoot, "Killer Voice Recordings Pro/" + recording.getName());
	}

	@Test
	public void uploadButtonLinksTheAccountAndUploadsTheRecording() throws Exception {
		File recording = PlayerTest.recordings("a.3gp")[0];
		Files.write(recording.toPath(), "sound".getBytes());
		RecordingsPlayer player = PlayerTest.open(new Intent()
				.putExtra("filePath", recording.getPath()).putExtra("file", "a.3gp"));
		player.findViewById(R.id.upload).performClick();
		Intent upload = shadowOf(player).getNextStartedActivity();
		UploadOneRecording screen = Robolectric.buildActivity(UploadOneRecording.class, upload)
				.setup().get();

		// The auth click links the account at once and stores its key, so ACCESS_KEY is set before
		// upload is clicked.
		screen.findViewById(R.id.auth_button).performClick();
		assertNotNull(app.getSharedPreferences("prefs", 0).getString("ACCESS_KEY", null));
		screen.findViewById(R.id.upload).performClick();
		// Idling runs whatever the upload posted to the main looper before the copied bytes and
		// the recording_saved toast are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals("sound".getBytes(), Files.readAllBytes(inCloud(cloud.getRoot(), recording).toPath()));
		assertEquals(screen.getString(R.string.recording_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadWithoutANetworkAsksForOne() throws Exception {
		File recording = PlayerTest.recordings("a.3gp")[0];
		UploadOneRecording screen = Robolectric.buildActivity(UploadOneRecording.class,
				new Intent().putExtra("filePath", recording.getPath())).setup().get();
		// The null active network is set after the screen is built, so upload sees no connection,
		// shows connect_internet and writes nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		screen.findViewById(R.id.auth_button).performClick();
		screen.findViewById(R.id.upload).performClick();

		assertEquals(screen.getString(R.string.connect_internet), ShadowToast.getTextOfLatestToast());
		assertFalse(inCloud(cloud.getRoot(), recording).exists());
	}

	@Test
	public void finishedRecordingIsSavedToTheLinkedAccount() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("prefAutoSaveCloud", true).commit();
		app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "key")
				.putString("ACCESS_SECRET", "secret").commit();
		RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();

		// The cloud copy must be as long as the 4096 bytes this recording was given, so the whole
		// file was uploaded.
		File recording = RecorderTest.record(screen, 5, 4096);

		assertEquals(4096, inCloud(cloud.getRoot(), recording).length());
	}
}
