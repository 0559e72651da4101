/*
 * Runs as an Android service that turns phone shakes, read from the accelerometer, into starts and
 * stops of a MediaRecorder capture. Each processed sensor event feeds a decaying magnitude-change
 * value, which is compared against two user thresholds. Starts and stops are gated by the
 * background-recording flag, a user toggle and, optionally, a Bluetooth connection reported by the
 * two activities. startRecording writes to a temp file, starts a self-reposting timer and may post
 * an ongoing notification. stopRecording renames the file to a timestamp-and-duration name,
 * deletes tiny files, and may notify, register the file with the MediaStore and upload it to
 * Dropbox. The service writes directly into static views and flags of RecordingActivity and
 * SimpleRecsActivity, and rereads its settings from default shared preferences at creation and at
 * each start.
 */
package com.norvilor.killervoicerecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Bound clients reach the instance through the binder. Recording state lives in instance fields,
 * while recordingStarted, UserEnabledShake, finalFileName and notiStartedStatus are static and so
 * shared with any other code in the process.
 */
public class ShakeToRecordService extends Service {

	private SensorManager mSensorManager;
	/**
	 * Filtered shake strength: each processed event decays it by 10% and adds the change in
	 * acceleration magnitude, and the result is compared with prefShakeMeter and
	 * prefShakeMeterStop.
	 */
	private float mAccel;
	/**
	 * Magnitudes of the latest and previous processed readings in m/s²; both start at standard
	 * gravity so a phone at rest yields a delta near zero.
	 */
	private float mAccelCurrent;
	private float mAccelLast;

	/**
	 * Set true after a shake starts a capture and false after a shake stops one; the stop branches
	 * only act while it is true.
	 */
	static boolean recordingStarted = false;
	static boolean UserEnabledShake;

	/**
	 * Time of the first sensor event and of each shake-triggered stop; readings less than 1000 ms
	 * after it are ignored.
	 */
	Calendar last;

	/**
	 * True between a successful recorder.start() and stopRecording; it keeps a second start from
	 * building another recorder and makes a stop while idle do nothing.
	 */
	boolean isRecording = false;

	DropboxAPI<AndroidAuthSession> mApi;
	
	/**
	 * Name of the most recently completed file, set by stopRecording and read by the screen update
	 * and the completion notification.
	 */
	static String finalFileName="";
	
	SimpleRecsActivity simpleRecsActivity;
	RecordingActivity recordingActivity;	
		
	/**
	 * Loaded from prefRecordBluetooth; when true, shake start and stop also require either
	 * activity's bluetoothConnected flag.
	 */
	private boolean prefRecordBT;	

	/**
	 * Directory recordings are written and renamed into: set by getExternal, replaced by
	 * prefChosenDir in loadUserSettings and by the fallback paths in startRecording.
	 */
	String storeLoc;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Shake control is re-enabled on each creation; the listener checks this flag before any
		// start or stop.
		UserEnabledShake = true;
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// SENSOR_DELAY_NORMAL delivers events continuously; the listener applies its own
		// one-second gate against last.
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		// Plain instance whose filePath and file fields are filled after a shake stop in full
		// mode.
		recordingActivity=new RecordingActivity();
		simpleRecsActivity=new SimpleRecsActivity();
		// Picks the folder appended to the storage root; from KitKat on, the app-specific
		// Android/data path is used.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			localrecPath="/Android/data/com.norvilor.killervoicerecorder/KillerVoiceRecordingsPro/";
			else
		    localrecPath="/KillerVoiceRecordingsPro/";		    	
		// getExternal must run after localrecPath is set, since it appends it, and before
		// loadUserSettings, which keeps the computed storeLoc when prefChosenDir is absent.
		getExternal();
		loadUserSettings(getApplicationContext());
	}

	String localrecPath;
	final private String REC_DIR = "/Killer Voice Recordings Pro/";

	/**
	 * Concatenates every path from RecordingActivity.getExternalMounts and uses the result as the
	 * root only if it is non-empty, contains a '/' and has no ']'. Otherwise, or if anything
	 * throws, the primary external storage directory is used.
	 */
	private void getExternal() {
		try {
			StringBuilder sB = new StringBuilder();
			for (String item : RecordingActivity.getExternalMounts()) {
				sB.append(item);
			}
			String externalHackPath = sB.toString();
			if (externalHackPath.equals(""))
				storeLoc = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + localrecPath;
			else if (!externalHackPath.contains("/"))
				storeLoc = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + localrecPath;
			else if (externalHackPath.contains("]"))
				storeLoc = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + localrecPath;
			else
				storeLoc = externalHackPath + localrecPath ;
		} catch (Exception e) {
			storeLoc = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + localrecPath;
		}
	}

	/**
	 * Processes an event only when last is set and at least a second has passed. It then updates
	 * the filter and, outside background recording and with shake enabled, either starts or stops
	 * a capture and restores the record controls.
	 */
	final private SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			if (last != null) {

				Calendar rightNow = Calendar.getInstance();
				rightNow.setTime(new Date());
				// Elapsed time since last; for example, a stop at time t and an event at t+800 ms
				// gives 800, so that event is dropped.
				long milliSeconds = rightNow.getTimeInMillis()
						- last.getTimeInMillis();
				if (milliSeconds >= 1000) {
					float x = se.values[0];
					float y = se.values[1];
					float z = se.values[2];
					mAccelLast = mAccelCurrent;
					mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
					float delta = mAccelCurrent - mAccelLast;
					// Example: at rest the magnitude stays near 9.81, so delta is about 0 and
					// mAccel shrinks by 10% per event. A jolt to 25 m/s² gives a delta of about
					// 15.2, which exceeds the default start threshold of 10.
					mAccel = mAccel * 0.9f + delta; // perform low-cut filter

					// Thresholds are reread on every processed event, so settings changes apply
					// without restarting; the defaults are 10 to start and 6 to stop.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShakeToRecordService.this);
					int meterStart = prefs.getInt("prefShakeMeter", 10);
					int meterStop =  prefs.getInt("prefShakeMeterStop", 6);

					// Shake control is skipped entirely while the background recording service is
					// running.
					if (!BackgroundRecordingService.serviceStarted) {
						if (UserEnabledShake) {
							// Above the start threshold only a start can happen; while already
							// recording, such a strong shake does nothing.
							if (mAccel > meterStart) {
								if (!recordingStarted) {
									
										// With the Bluetooth preference on, a shake with no
										// connected headset neither starts recording nor sets
										// recordingStarted.
										if(prefRecordBT) {
											
											if(RecordingActivity.bluetoothConnected || SimpleRecsActivity.bluetoothConnected) {
												startRecording();
												recordingStarted = true;
										}
										} else {
											startRecording();
											recordingStarted = true;
										}
									
									
								} 
							} else if(mAccel>meterStop) {
								
								// Reached only when mAccel is above meterStop but at most
								// meterStart, for example 8 with the defaults 6 and 10.
								if(prefRecordBT) {
									if (recordingStarted && (RecordingActivity.bluetoothConnected || SimpleRecsActivity.bluetoothConnected)) {
										stopRecording();
										recordingStarted = false;
										// Resetting last makes the next second of readings be
										// ignored, so the same shake cannot immediately start a
										// new capture.
										last = Calendar.getInstance();
										
										if (simpleMode) {
											if (SimpleRecsActivity.record != null) {
												DisplayMetrics dm = getResources().getDisplayMetrics();
												// density*160 gives the approximate dots per inch;
												// for example, 1200x1920 pixels at density 1.0 is
												// 7.5 by 12 inches, a diagonal of about 14.2, so the
												// large button and 60 sp timer are used.
												double density = dm.density * 160;
												double xInches = Math.pow(dm.widthPixels / density, 2);
												double yInches = Math.pow(dm.heightPixels / density, 2);
												double screenInches = Math.sqrt(xInches + yInches);
												if (screenInches > 8) {
													SimpleRecsActivity.record.setImageResource(R.drawable.rec_large);
													SimpleRecsActivity.timer.setTextSize(60);
												} else {
													SimpleRecsActivity.record.setImageResource(R.drawable.simple_rec);
													SimpleRecsActivity.timer.setTextSize(40);
												}
												SimpleRecsActivity.record.setVisibility(View.VISIBLE);
												SimpleRecsActivity.timer.setText(timerText);
											}
										} else { 
											if (RecordingActivity.record != null) {
												// Records where the finished file now sits so the
												// activity can refer to it.
												recordingActivity.filePath =storeLoc+"/"+finalFileName;												
												recordingActivity.file=finalFileName;
												RecordingActivity.record.setImageResource(R.drawable.rec);
												RecordingActivity.timer.setTextSize(28);
												RecordingActivity.record.setVisibility(View.VISIBLE);
												RecordingActivity.recPreferences .setVisibility(View.VISIBLE);
												// FLAG_ACTIVITY_NEW_TASK is needed to start an
												// activity from a service context; CLEAR_TOP brings
												// an existing RecordingActivity forward instead of
												// stacking another.
												Intent intent = new Intent(ShakeToRecordService.this, RecordingActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
												RecordingActivity.timer.setText(timerText);
											}
										}
										}
									
								} else {
									// Without the Bluetooth preference, a stop needs only a
									// running capture; the screen restore below mirrors the
									// Bluetooth branch.
									if (recordingStarted) {
										stopRecording();
										recordingStarted = false;
										last = Calendar.getInstance();
										
										if (simpleMode) {
											if (SimpleRecsActivity.record != null) {
												DisplayMetrics dm = getResources().getDisplayMetrics();
												double density = dm.density * 160;
												double xInches = Math.pow(dm.widthPixels / density, 2);
												double yInches = Math.pow(dm.heightPixels / density, 2);
												double screenInches = Math.sqrt(xInches + yInches);
												if (screenInches > 8) {
													SimpleRecsActivity.record.setImageResource(R.drawable.rec_large);
													SimpleRecsActivity.timer.setTextSize(60);
												} else {
													SimpleRecsActivity.record.setImageResource(R.drawable.simple_rec);
													SimpleRecsActivity.timer.setTextSize(40);
												}
												SimpleRecsActivity.record.setVisibility(View.VISIBLE);
												SimpleRecsActivity.timer.setText(timerText);
											}
										} else { 
											if (RecordingActivity.record != null) {
												recordingActivity.filePath =storeLoc+"/"+finalFileName;												
												recordingActivity.file=finalFileName;
												RecordingActivity.record.setImageResource(R.drawable.rec);
												RecordingActivity.timer.setTextSize(28);
												RecordingActivity.record.setVisibility(View.VISIBLE);
												RecordingActivity.recPreferences .setVisibility(View.VISIBLE);
												Intent intent = new Intent(ShakeToRecordService.this, RecordingActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
												RecordingActivity.timer.setText(timerText);
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// The first event only stamps last, so shake detection begins a second later.
				last = Calendar.getInstance();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
		
/**
 * Loaded from prefVibrate; when true, a 150 ms vibration marks each start and stop.
 */
boolean shouldVibrate=true;
	
@Override
	public void onStart(Intent intent, int startId) {
	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Asks the system to recreate the service after it is killed, without a guarantee that
		// onStartCommand is called again.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		// The listener that onCreate registered goes with the service.
		mSensorManager.unregisterListener(mSensorListener);
		super.onDestroy();
	}

	/**
	 * A single id is shared by the start and completion notifications, so each one replaces the
	 * previous one.
	 */
	static final int NOTIFY_ID = 1101;
	static NotificationManager mNManager;
	MediaRecorder recorder;
	File audioFile;
	File path;
	
	/**
	 * Last mm:ss text produced by updateTimerThread; it is written back into the activities'
	 * timers after a shake stop.
	 */
	String timerText="00:00";
	public class ShakeToRecordServiceBinder extends Binder {

		/**
		 * Lets a bound client call the running instance directly.
		 */
		ShakeToRecordService getService() {
			return ShakeToRecordService.this;
		}
	}
	
	/**
	 * Preference code for MediaRecorder.AudioSource; loadUserSettings overwrites it with
	 * prefAudioSource, whose default is "0".
	 */
	String audioSource = "1";	
	/**
	 * Uptime base for the on-screen timer, set when a capture starts.
	 */
	private long startHTime = 0L;
    /**
     * Created on the thread that builds the service, the main thread, so the timer Runnable may
     * update views.
     */
    private Handler customHandler = new Handler();
	String fileFormat = ".3gp";
	
	Long recordingDuration;
		
	/**
	 * Encoder code: "0" AMR_NB, "1" AMR_WB, "2" AAC; loadUserSettings rereads it from
	 * prefAudioQuality.
	 */
	String encodingType="2";

	/**
	 * Created in startRecording only when notifications are on; showNotification mutates and
	 * reposts this same object.
	 */
	Notification msg;
	/**
	 * Does nothing while the background recording service runs, and builds no recorder while a
	 * capture is active. Otherwise it hides the record controls, reloads settings, ensures the
	 * directory exists, configures a recorder into a temp file and starts it, with one MIC/3GP
	 * retry on failure.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void startRecording() {
	
		if (!BackgroundRecordingService.serviceStarted) { // no background recording
					if (RecordingActivity.record != null) {
						RecordingActivity.record.setVisibility(View.GONE);
						RecordingActivity.recPreferences.setVisibility(View.GONE);
						RecordingActivity.timer.setTextSize(50);
					}
					if (SimpleRecsActivity.record != null) {
						SimpleRecsActivity.record.setVisibility(View.GONE);
						SimpleRecsActivity.timer.setTextSize(50);
					}
					// Settings are reread so preference changes made since onCreate take effect
					// for this capture.
					loadUserSettings(this);
					if (shouldVibrate) {
						((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
					}
					// msg and mNManager are only set here, so showNotification depends on this
					// having run with notifications enabled.
					if (notification) {
						mNManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						msg = new Notification(R.drawable.rec_noti, "",
								System.currentTimeMillis());
					}

					path = new File(storeLoc);
					if (!path.exists()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							path.mkdirs();
						else
							path.mkdir();
					}

					
						// MediaRecorder needs the source, then the output format, then the encoder
						// and output file, all before prepare(); the steps below follow that
						// order.
						if (!isRecording) {
							recorder = new MediaRecorder();
							startTime = new Date();
							// Maps the preference codes "0" to "4" onto audio sources; any other
							// value sets no source.
							if (audioSource.equals("0"))
								recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							else if (audioSource.equals("1"))
								recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
							else if (audioSource.equals("2"))
								recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
							else if (audioSource.equals("3"))
								recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
							else if (audioSource.equals("4"))
								recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
							// fileFormat follows the container so the renamed file gets a matching
							// extension; an unknown code sets no format and keeps the previous
							// extension.
							if (filetype.equals("0")) {
								recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
								fileFormat = ".3gp";
							} else if (filetype.equals("1")) {
								recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
								fileFormat = ".mp4";
							} else if (filetype.equals("2")) {
								recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
								fileFormat = ".amr";
							}
							// Any encoder the device rejects falls back to AMR_NB; a failure there
							// too is ignored.
							try {
								if (encodingType.equals("0"))
									recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
								else if (encodingType.equals("1"))
									recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
								else if (encodingType.equals("2"))
									recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
							} catch (Exception e) {
								try {
									recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
								} catch (IllegalStateException e1) {
								}
							}
							// Bit rate and sample rate are requests; exceptions are swallowed so
							// unsupported values do not stop the capture.
							try {
								recorder.setAudioEncodingBitRate(320000);
								recorder.setAudioSamplingRate(44100);
							} catch (Exception e) {
							}

							try {
								// createTempFile adds a unique part between "temp" and the
								// extension, so each capture gets a fresh file.
								audioFile = File.createTempFile("temp",
										fileFormat, path);
							} catch (IOException e) {
								// If the chosen directory cannot take a file, fall back to the
								// primary external storage plus localrecPath.
								storeLoc = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath() + localrecPath;
								path = new File(storeLoc);
								if (!path.exists()) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
										path.mkdirs();
									else
										path.mkdir();
								}
								try {
									audioFile = File.createTempFile("temp",
											fileFormat, path);
								} catch (IOException e2) {
									throw new RuntimeException(
											"Oops!, Couldn't create recording audio file",
											e);
								}
								// Saving the fallback as both the chosen and saved directory makes
								// later runs start there; prefInternalHidden is set true as well.
								SharedPreferences preferences = PreferenceManager
										.getDefaultSharedPreferences(this);
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putString("prefChosenDir", storeLoc);
								editor.putString("prefSavedDir", storeLoc);
								editor.putBoolean("prefInternalHidden", true);

								editor.commit();
							}
							// A second guard: a temp file that does not exist on disk also
							// triggers the same fallback.
							if (!audioFile.exists()) {
								storeLoc = Environment.getExternalStorageDirectory()
										.getAbsolutePath() + localrecPath;
								path = new File(storeLoc);

								if (!path.exists()) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
										path.mkdirs();
									else
										path.mkdir();
								}

								try {
									audioFile = File.createTempFile("temp",
											fileFormat, path);
								} catch (IOException e1) {
									throw new RuntimeException(
											"Hmmm!, Couldn't create recording audio file",
											e1);
								}
								SharedPreferences preferences = PreferenceManager
										.getDefaultSharedPreferences(this);
								SharedPreferences.Editor editor = preferences
										.edit();

								editor.putString("prefChosenDir", storeLoc);
								editor.putString("prefSavedDir", storeLoc);
								editor.putBoolean("prefInternalHidden", true);
								editor.commit();

							}
							recorder.setOutputFile(audioFile.getAbsolutePath());
							try {
								recorder.prepare();
								recorder.start();
								// Start timer
								startHTime = SystemClock.uptimeMillis();
		                        customHandler.postDelayed(updateTimerThread, 0);
								
								startTimeInMilli=System.currentTimeMillis();
								isRecording = true;
								// Animations start only on screens whose views exist, and only if
								// they are not already running.
								if (RecordingActivity.record != null) {
									if(!RecordingActivity.recAnim.isRunning())
										RecordingActivity.recAnim.start();
								}
								if (SimpleRecsActivity.record != null) {
									if(!SimpleRecsActivity.recAnim.isRunning())
										SimpleRecsActivity.recAnim.start();
								}
								
								// A leftover notification is cancelled first, so the start
								// notification is always freshly posted.
								if(notification) {
									if(notiStartedStatus) {
										mNManager.cancel(NOTIFY_ID);
										notiStartedStatus=false;
								}
							if(!notiStartedStatus) {
								showNotification(this, true,"Recording Started..","Touch for details");
								notiStartedStatus=true;
							}
								}
							} catch (Exception e) {
								// If prepare() or start() fails, the temp file is deleted, the
								// saved audio source is reset to MIC, and one more attempt is made
								// with MIC and 3GP. A failure of that attempt lets its recorder and
								// temp file go, and isRecording stays false.
								File unSuccessfulTemp = new File(
										audioFile.getAbsolutePath());
								try {
									unSuccessfulTemp.delete();
								} catch (Exception delException) {
								}
								SharedPreferences sharedPrefs = PreferenceManager
										.getDefaultSharedPreferences(this);
								// Saving MIC means the next loadUserSettings uses it, so later
								// captures start with MIC as the audio source.
								if (!(audioSource.equals("0"))) {
									SharedPreferences.Editor editor = sharedPrefs
											.edit();
									editor.putString("prefAudioSource", "0");
									editor.commit();
								}
								recorder.release();
								recorder = new MediaRecorder();
								recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
								recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
								fileFormat = ".3gp";

								try {
									if (encodingType.equals("0"))
										recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
									else if (encodingType.equals("1"))
										recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
									else if (encodingType.equals("2"))
										recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
								} catch (Exception emsg) {
									try {
										recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
									} catch (IllegalStateException e1) {
									}
								}
								try {
									recorder.setAudioEncodingBitRate(320000);
									recorder.setAudioSamplingRate(44100);
								} catch (Exception eMsg) {
								}

								try {
									audioFile = File.createTempFile("temp",
											fileFormat, path);
								} catch (IOException ioE) {
									// The exception wrapped here is the first start failure, e,
									// not ioE.
									throw new RuntimeException(
											"Aaww!, Couldn't create recording audio file",
											e);
								}
								recorder.setOutputFile(audioFile
										.getAbsolutePath());

								try {
									recorder.prepare();
									recorder.start();
									// Start timer
									startHTime = SystemClock.uptimeMillis();
			                        customHandler.postDelayed(updateTimerThread, 0);
									
									startTimeInMilli=System.currentTimeMillis();
									isRecording = true;
									
									if(notification) {
										if(notiStartedStatus) {
											mNManager.cancel(NOTIFY_ID);
											notiStartedStatus=false;
									}
								if(!notiStartedStatus) {
									showNotification(this, true,"Recording Started..","Touch for details");
									notiStartedStatus=true;
								}
									}
								} catch (Exception lastE) {
									recorder.release();
									audioFile.delete();
								}
							}
						}
						
					}
	}

	/**
	 * Timer state: timeInMilliseconds is the time since startHTime, timeSwapBuff an offset added
	 * to it, and updatedTime their sum; all three are reset to zero on stop.
	 */
	long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
	
	/**
	 * Wall-clock start of the capture, used for the timestamp part of the file name.
	 */
	Date startTime;
	Long startTimeInMilli;
	/**
	 * Loaded from prefSimpleMode; selects which activity's controls are restored and which
	 * activity notifications open.
	 */
	boolean simpleMode;
	
	/**
	 * Final renamed file of the last capture, also the file handed to the upload.
	 */
	File to;
	
	/**
	 * Acts only while isRecording. It stops the timer and recorder, renames the temp file to its
	 * final name, and deletes files of 2 KB or less. For larger files it may post a completion
	 * notification, upload to the cloud and insert a MediaStore entry.
	 */
	public void stopRecording() {
		if (isRecording) {
			
			timeSwapBuff += timeInMilliseconds;
			// Removing the callback ends the self-reposting timer loop.
			customHandler.removeCallbacks(updateTimerThread);
			
			if (shouldVibrate) {
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
			}			
			
			timeInMilliseconds = 0L;
			timeSwapBuff = 0L;
			updatedTime = 0L;
			
			// stop() throws IllegalStateException if the recorder is not recording; release() runs
			// either way.
			try {
				recorder.stop();
			}catch(IllegalStateException isE) {}
			recorder.release();	
			
			if (RecordingActivity.record != null) {
				if(RecordingActivity.recAnim.isRunning())
					RecordingActivity.recAnim.stop();
			}
			
			if (SimpleRecsActivity.record != null) {
				if(SimpleRecsActivity.recAnim.isRunning())
					SimpleRecsActivity.recAnim.stop();
			}
			
			// Example: 75,000 ms becomes "1 min 15 secs".
			recordingDuration=System.currentTimeMillis()-startTimeInMilli;
			String readableDuration=millToHumanReadableDuration(recordingDuration);
			
			// Colons become dashes so the timestamp fits in a file name, giving day-month-year,
			// then hh-mm and the AM/PM marker.
			String timestamp=DateFormat.format("dd-MM-yyyy hh:mm:aa", startTime).toString()
					.replaceAll(":", "-");
			
			File from = new File(audioFile.getAbsolutePath());
			finalFileName="Killer Voice Recording. Timestamp- "+timestamp+". Duration- "+readableDuration+fileFormat;
			to = new File(storeLoc, finalFileName);
			
			try {
				from.renameTo(to);
			} catch (Exception re) {
				try {
					to.delete();
				} catch (Exception dm) {
				}
				try {
					from.delete();
				} catch (Exception dm) {
				}
			}

			try {
				// Integer division: anything up to 2047 bytes gives 1 or 0 and is deleted, as is a
				// missing file, whose length is 0.
				if ((to.length() / 1024) <= 1) {
					to.delete();
						if(notification)
							if(notiStartedStatus) {
								mNManager.cancel(NOTIFY_ID);
								notiStartedStatus=false;
						}
				} else {
										
					// Any start notification is cancelled and replaced by a completion
					// notification that opens the file.
					if(notification) {
						if(notiStartedStatus) {
							mNManager.cancel(NOTIFY_ID);
							notiStartedStatus=false;
					}
					if(!notiStartedStatus) {
						showNotification(this, false,"Recording Completed",finalFileName);
						notiStartedStatus=true;
					}
					}
					// Upload needs autoSave and a connected active network, and with wifiOnly also
					// a Wi-Fi connection.
					if (autoSave) {
						ConnectivityManager conMgr = (ConnectivityManager) getSystemService(
								CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
						if (activeNetwork != null) {
							if (activeNetwork.isConnected()) {
								if (wifiOnly) {
									if (connectedToWifiOnly(this)) {

										saveToCloud(this);
									}
								} else
									saveToCloud(this);
							}
						}					
						}
				}
			} catch (Exception w) {
			}
			// Cleared even if the block above threw, since its exceptions are swallowed.
			isRecording = false;
			// Registers a kept file with the MediaStore by path so other audio apps can list
			// it.
			if (insertIntoMedia && to.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, finalFileName);
				values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
				values.put(MediaStore.MediaColumns.DATA, to.getAbsolutePath());
				getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						values);
			}
		}

	}

	

	/**
	 * Splits milliseconds into hours, minutes and seconds, padding seconds to two digits. For
	 * example, 45,000 gives "45 sec", 3,725,000 gives "1hr,2 min 05 secs", and 3,605,000 gives
	 * "1hr,05 sec".
	 */
	private String millToHumanReadableDuration(long number) {
		
		String readableString="";
		
		int hours = (int) (number / (1000 * 60 * 60));
		int minutes = (int) ((number % (1000*60*60)) / (1000*60)); 
		int seconds = (int) (((number % (1000*60*60)) % (1000*60)) / 1000);
		
		if(hours>0)
			readableString=hours+"hr,";
		
		String secondsString;
		if(seconds<10)
			secondsString="0"+seconds;
		else
			secondsString=""+seconds;
		
		if(minutes==0)
			readableString+=secondsString+" sec";
		else
			readableString+=minutes+" min "+secondsString+" secs"; 
		
		// Dashes and colons are removed so the text can sit inside a file name.
		return readableString.replaceAll("-", "").replaceAll(":","");
	}

	/**
	 * Loaded from preferences; they control the MediaStore insert, automatic upload, and whether
	 * upload needs Wi-Fi.
	 */
	boolean insertIntoMedia = false, autoSave = false, wifiOnly = false;
	/**
	 * Reads every recording-related preference into fields; callers must invoke it before relying
	 * on those fields, as onCreate and startRecording do.
	 */
	private void loadUserSettings(Context mContext) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		notification = sharedPrefs.getBoolean("prefNotifyUser", true);
		filetype = sharedPrefs.getString("prefFileType", "0");
		audioSource = sharedPrefs.getString("prefAudioSource", "0");
		insertIntoMedia = sharedPrefs.getBoolean("prefInsertIntoMediaStore",
				false);
		encodingType = sharedPrefs.getString("prefAudioQuality", "2");
		// An unset prefChosenDir keeps the current storeLoc, for example the one computed by
		// getExternal.
		storeLoc = sharedPrefs.getString("prefChosenDir", storeLoc);
		autoSave = sharedPrefs.getBoolean("prefAutoSaveCloud",false);
		wifiOnly = sharedPrefs.getBoolean("prefWifiOnly",false);
		prefRecordBT=sharedPrefs.getBoolean("prefRecordBluetooth",false);
		shouldVibrate = sharedPrefs.getBoolean("prefVibrate", false);
		simpleMode = sharedPrefs.getBoolean("prefSimpleMode",false);
	}
	
	boolean notification = true;
	String filetype = "0";
	/**
	 * True while a notification with NOTIFY_ID is believed to be shown; it is static, so it is
	 * shared across service instances.
	 */
	static boolean notiStartedStatus=false;
	
	/**
	 * Returned from onBind so clients can reach the service through getService.
	 */
	private final IBinder binder = new ShakeToRecordServiceBinder();

	/**
	 * Targets RecordingsPlayer in simple mode and RecordingActivity otherwise. A start
	 * notification just opens that screen, while a completion notification carries the file path
	 * and name so the screen can play it. msg and mNManager must already be set by startRecording.
	 */
	public void showNotification(Context context, boolean startRecNoti, String message, String messageExtra) {
		
		Class classToPlayRec;
		if(simpleMode)
		 classToPlayRec=RecordingsPlayer.class;
		else
			classToPlayRec=RecordingActivity.class;
		
		if (startRecNoti) {
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,new Intent(context, classToPlayRec), 0);
			// Ongoing keeps the start notification in place while recording.
			msg.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
			msg.setLatestEventInfo(context, message, "",contentIntent);
			mNManager.notify(NOTIFY_ID, msg);
		} else {
			Intent msgIntent = new Intent(context, classToPlayRec);
			msgIntent.putExtra("playRecording", "true");
			msgIntent.putExtra("filePath", storeLoc+"/"+finalFileName);
			msgIntent.putExtra("file", finalFileName);
			msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras always point
			// at the newest file.
			PendingIntent fileIntent = PendingIntent.getActivity(context, 0,msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);						
			// Assignment, not OR, clears the ongoing flag left from the start notification so the
			// user can dismiss it.
			msg.flags = Notification.FLAG_AUTO_CANCEL;
			msg.setLatestEventInfo(context, "Recording Completed.", messageExtra,fileIntent);
			mNManager.notify(NOTIFY_ID, msg);
		}
	}
	
	/**
	 * Builds a session from stored tokens and, only if authentication succeeded, finishes it,
	 * stores the tokens again and starts uploading the file in to into REC_DIR. Any exception is
	 * swallowed.
	 */
	private void saveToCloud(Context context) {
		
		AndroidAuthSession session = buildSession(context);
		mApi = new DropboxAPI<AndroidAuthSession>(session);

		AndroidAuthSession tempSession = mApi.getSession();

		if (tempSession.authenticationSuccessful()) {
			try {
				// Mandatory call to complete the auth
				tempSession.finishAuthentication();

				// Store it locally in our app for later use
				TokenPair tokens = tempSession.getAccessTokenPair();
				storeKeys(tokens.key, tokens.secret, context);

				
				UploadRecording uploadFile = new UploadRecording(context, mApi, REC_DIR, to, false);
				uploadFile.execute();
			} catch (Exception e) {
			}
		}
	}
	
	final static private String APP_KEY = "YOUR_APP_KEY";
	final static private String APP_SECRET = "YOUR_APP_SECRET";
	
	/**
	 * Returns the stored access key and secret as a two-element array, or null unless both are
	 * present.
	 */
	private String[] getKeys(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Writes the access key and secret into the private "prefs" file read by getKeys.
	 */
	private void storeKeys(String key, String secret, Context context) {

		// Save the access key for later
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		edit.commit();
	}
	
	final static private String ACCOUNT_PREFS_NAME = "prefs";
	final static private String ACCESS_KEY_NAME = "ACCESS_KEY";
	final static private String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	/**
	 * Returns a session using stored tokens, or null when none are stored.
	 */
	private AndroidAuthSession buildSession(Context context) {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = null;

		String[] stored = getKeys(context);
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0],
					stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,
					accessToken);
		}

		return session;
	}
	
	/**
	 * App-folder access, so uploads land under the app's own Dropbox folder.
	 */
	final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	
	/**
	 * True only when the active network exists, is connected and is of type Wi-Fi.
	 */
	private boolean connectedToWifiOnly(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
		        return true;
		    } else {
		    	return false;
			}
		} else
			return false;
	}
	/**
	 * Recomputes the elapsed time and pushes mm:ss into whichever activity timers exist.
	 */
	private Runnable updateTimerThread = new Runnable() {
		
		public void run() {
			
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // Example: 125,400 ms gives 125 seconds, that is 2 minutes and 5 seconds, shown as
            // "02:05"; minutes do not wrap at 60, so 3,700,000 ms shows "61:40".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timerText = String.format("%02d", mins) + ":" + String.format("%02d", secs);
                                                
                if(RecordingActivity.timer!=null)
                    RecordingActivity.timer.setText(timerText);
                if(SimpleRecsActivity.timer!=null)
                	SimpleRecsActivity.timer.setText(timerText);
            
            // Reposts itself with no delay, so it keeps running on the handler's thread until
            // stopRecording removes it.
            customHandler.postDelayed(this, 0);
        }

    };
}
