/*
 * Tests shake-to-record. Opening the recorder screen asks for ShakeToRecordService; the test
 * creates and starts that service itself, because Robolectric only records the request, and then
 * pushes accelerometer samples to its listener. The shake helper keeps its own copy of the
 * service's filter in filtered and magnitude, so each call reaches an exact filtered acceleration.
 * stopByShake writes 4096 bytes to the audio file before the stopping shake so the recording is
 * kept. The tests check start and stop thresholds, the timer and button visibility, dropped short
 * recordings, a destroyed service, Bluetooth mode, a button recording blocking shakes, and
 * Wi-Fi-only cloud saving.
 */
package com.norvilor.killervoicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
	/**
	 * Per-test folder that the Wi-Fi test sets as the cloud root through the cloud.folder
	 * property.
	 */
	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private RecordingActivity screen;
	private ServiceController<ShakeToRecordService> host;
	private ShakeToRecordService service;
	// The service's low-cut filter, followed here to send the sample that gives a wanted value.
	private float filtered = 0;
	/**
	 * Starts at standard gravity, the value openRecorderScreen sends first, so the first shake is
	 * measured as a change from rest.
	 */
	private float magnitude = SensorManager.GRAVITY_EARTH;

	/** Opens the recorder screen and lets the host start the service that it asks for. */
	private void openRecorderScreen() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registers an accelerometer with the shadow sensor manager before the screen starts the
		// service; send relies on getDefaultSensor finding this sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ShakeToRecordService.class.getName(), started.getComponent().getClassName());
		host = Robolectric
				.buildService(ShakeToRecordService.class, started).create();
		service = host.get();
		// Calls onStartCommand after create with the intent the screen sent, as the system would,
		// using flags 0 and start id 1.
		host.get().onStartCommand(started, 0, 1);
		// First sample is gravity alone, equal to the starting magnitude field, so the tracked
		// filter value of zero still holds.
		send(SensorManager.GRAVITY_EARTH);
		// The service reads samples only from a second after its first one.
		service.last.add(Calendar.SECOND, -1);
	}

	private void send(float value) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Puts the whole value on the x axis with y and z at zero, so the sample vector's length
		// is the value itself.
		SensorEvent event = SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {value, 0, 0}).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
	}

	/** Sends the sample that brings the service's filtered acceleration to the given value. */
	private void shake(float value) {
		// Adding value minus 0.9 times the previous filtered value makes 0.9 times the old value
		// plus the change come out at value. From rest, shake(11) sends 9.80665 + 11 = 20.80665; a
		// following shake(8) sends 20.80665 + 8 − 9.9 = 18.90665.
		magnitude += value - filtered * 0.9f;
		filtered = value;
		send(magnitude);
	}

	private File stopByShake(float value) throws Exception {
		// Fills the recording with 4096 zero bytes first; without them the recording is deleted as
		// too short, as aShortRecordingIsDeletedWithItsStartedNotification shows.
		Files.write(service.audioFile.toPath(), new byte[4096]);
		shake(value);
		assertFalse(ShakeToRecordService.recordingStarted);
		return service.to;
	}

	@Test
	public void strongShakeRecordsAndLighterShakeStops() throws Exception {
		openRecorderScreen();
		shake(11);
		assertTrue(ShakeToRecordService.recordingStarted);
		assertEquals(View.GONE, RecordingActivity.record.getVisibility());
		assertEquals(View.GONE, RecordingActivity.recPreferences.getVisibility());
		// Advances the clock three seconds, so once the queued timer tasks run the timer reads
		// 00:03.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		// The timer reposts itself at once: run a few tasks rather than idling the looper.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("00:03", RecordingActivity.timer.getText().toString());

		// A lighter shake of 8 stops the recording that 11 started; the kept file is the service's
		// to field.
		File recording = stopByShake(8);

		assertTrue(recording.getName(), recording.exists());
		assertEquals(new File(RecorderTest.folder()), recording.getParentFile());
		assertTrue(recording.getName().startsWith("Killer Voice Recording. Timestamp- "));
		assertEquals(View.VISIBLE, RecordingActivity.record.getVisibility());
		assertEquals(View.VISIBLE, RecordingActivity.recPreferences.getVisibility());
		assertEquals(recording, new File(RecordingActivity.filePath));
		Intent forward = shadowOf(app).getNextStartedActivity();
		assertEquals(RecordingActivity.class.getName(), forward.getComponent().getClassName());
	}

	@Test
	public void aShortRecordingIsDeletedWithItsStartedNotification() throws Exception {
		openRecorderScreen();
		shake(11);
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under id 1101 when recording starts is checked here, and again
		// after the short recording to confirm it is gone.
		assertNotNull(shadowOf(notifications).getNotification(1101));

		shake(8);

		assertFalse(service.to.exists());
		assertNull(shadowOf(notifications).getNotification(1101));
	}

	@Test
	public void aStoppedServiceHearsNoShake() throws Exception {
		openRecorderScreen();
		// After the service is destroyed, a shake of 11 no longer starts a recording.
		host.destroy();
		shake(11);
		assertFalse(ShakeToRecordService.recordingStarted);
	}

	@Test
	public void thresholdsComeFromThePreferences() throws Exception {
		// With a start level of 15 and a stop level of 3, a shake of 11 does not start, 16 does,
		// 2.5 leaves it running and 4 stops it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("prefShakeMeter", 15).putInt("prefShakeMeterStop", 3).commit();
		openRecorderScreen();
		shake(11);
		assertFalse(ShakeToRecordService.recordingStarted);
		shake(16);
		assertTrue(ShakeToRecordService.recordingStarted);
		shake(2.5f);
		assertTrue(ShakeToRecordService.recordingStarted);
		assertTrue(stopByShake(4).exists());
	}

	@Test
	public void bluetoothModeRecordsOnlyWithADeviceConnected() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("prefRecordBluetooth", true).commit();
		openRecorderScreen();
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		// The broadcast is delivered through the main looper, so it is idled before each shake for
		// the disconnected or connected state to take effect.
		shadowOf(Looper.getMainLooper()).idle();
		shake(11);
		assertFalse(ShakeToRecordService.recordingStarted);

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RecordingActivity.bluetoothConnected);
		shake(11);
		assertTrue(ShakeToRecordService.recordingStarted);
		assertTrue(stopByShake(8).exists());
	}

	@Test
	public void noShakeActsWhileTheButtonRecords() throws Exception {
		openRecorderScreen();
		ServiceController<BackgroundRecordingService> button = RecorderTest.start(screen);
		shake(11);
		assertFalse(ShakeToRecordService.recordingStarted);
		RecorderTest.stop(screen, button, 5, 4096);

		// After the button recording, shake(0) brings the tracked filter back to zero, so the next
		// shake(11) is a full rise from rest.
		shake(0);
		shake(11);
		assertTrue(ShakeToRecordService.recordingStarted);
		stopByShake(8);
	}

	@Test
	public void withWifiOnlyTheRecordingIsSavedToTheCloudOnWifiAlone() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("prefAutoSaveCloud", true).putBoolean("prefWifiOnly", true).commit();
		app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "key")
				.putString("ACCESS_SECRET", "secret").commit();
		System.setProperty("cloud.folder", cloud.getRoot().getPath());
		// Repeated here because this class has no @Before that does it, so the upload task
		// finishes before the cloud folder is checked.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		openRecorderScreen();

		// On a mobile network, with Wi-Fi only set, no copy reaches the cloud folder; once Wi-Fi
		// is active, the next recording's copy is there.
		network(ConnectivityManager.TYPE_MOBILE);
		shake(11);
		File recording = stopByShake(8);
		assertFalse(UploadTest.inCloud(cloud.getRoot(), recording).exists());

		network(ConnectivityManager.TYPE_WIFI);
		// Moves the service's last reading back a second again, as openRecorderScreen does, so the
		// next sample is read at once.
		service.last.add(Calendar.SECOND, -1);
		shake(11);
		recording = stopByShake(8);
		assertTrue(UploadTest.inCloud(cloud.getRoot(), recording).exists());
	}

	private void network(int type) {
		// Sets a connected active network of the given type on the shadow connectivity manager.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
