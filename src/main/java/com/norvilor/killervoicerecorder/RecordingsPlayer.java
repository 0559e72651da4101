/*
 * Plays one recording picked through intent extras, lists every entry in the recordings folder,
 * and offers pause and resume, stop, seek, delete, share, edit and upload. onCreate first works
 * out the folder, starts playback from the "filePath" extra and then fills the list. While
 * playback runs, a Handler reposts mUpdateTimeTask every 100 ms to move the seek bar and time
 * labels. Stop, seek, back and navigation remove that task before they touch the player. Picking
 * another recording, pressing play after stop, or deleting one starts a fresh RecordingsPlayer and
 * finishes this one instead of reusing the player. Horizontal flings on several views hide or
 * restore the list panel.
 */
package com.norvilor.killervoicerecorder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every button and as the seek bar listener, so one instance
 * holds both the views looked up in onCreate and the playback state that all the handlers share.
 */
@SuppressLint("NewApi")
public class RecordingsPlayer extends ListActivity implements View.OnClickListener,
SeekBar.OnSeekBarChangeListener {

	/**
	 * Fed by the four touch listeners set in onCreate, so a fling on any of those views reaches
	 * MyGestureDetector.
	 */
	private GestureDetector gestureDetector;

	private TextView songTotalDurationLabel;
	private SeekBar songProgressBar;

	/**
	 * Formats millisecond values for the two time labels.
	 */
	private Utilities utils;
	/**
	 * Built while the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler();
	AnimationDrawable anim;

	ListView lst;

	/**
	 * Set to true only by stopPlaying, right after the player is released. Once it is true, the
	 * play button relaunches the activity instead of resuming, and seek releases are ignored.
	 */
	boolean stopped = false;

	/**
	 * Kept so that the back key can cancel a delete-all that is still running.
	 */
	AsyncTask<String, Void, String> wipeRecsTask;

	private ProgressDialog deleteDialog;
	PowerManager.WakeLock wakeLock;
	/**
	 * Both default to true and are overwritten by readPreferences. loop is read when playback
	 * starts and on every refresh tick; enableWake is read at the end of onCreate.
	 */
	boolean loop = true;
	boolean enableWake = true;

	/**
	 * Backs the list adapter. Rows are only appended in listRecordings, and a clicked row's
	 * position indexes straight into this list.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	public static final int RECORDING_SETTINGS = 1;
	public static final int SMART_CALL_RECORDER = 2;
	public static final int RATE = 3;
	public static final int MORE_APPS = 4;
	public static final int DELETE_ALL = 5;

	/**
	 * Set to true when the list is built and set to false on the back key and before editing.
	 */
	static boolean setTextColor;

	ImageView iv;

	Music music;

	TextView recInfo;
	ImageButton play;
	ImageButton stop;
	ImageButton deleteOne;
	ImageButton share;
	ImageButton deleteAll;
	/**
	 * Public and static. It is set to null on the back key, after which any refresh tick that
	 * still runs fails inside its try block.
	 */
	public static TextView songCurrentDurationLabel;
	ImageButton hideList;
	ImageButton restore;
	ImageButton editRec;
	ImageButton upload;

	/**
	 * recordingPath is the folder that is listed and deleted. filePath is the full path of the
	 * current recording and stays empty when no "filePath" extra was given.
	 */
	String recordingPath = "";
	String filePath = "";

	RelativeLayout listItems;

	/**
	 * Starts at 1 because setFilePath begins playback at once and shows the pause icon.
	 */
	private int playButtonState = 1;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings_player);
		// The action bar is only customised on Honeycomb and later; older devices keep the default
		// title.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ActionBar aB = getActionBar();
			aB.setTitle(getResources().getString(R.string.recordings_player));
			aB.setIcon(R.drawable.rec_anim_one);
		}

		restore = (ImageButton) findViewById(R.id.restore);

		recInfo = (TextView) findViewById(R.id.rec_info);
		upload = (ImageButton) findViewById(R.id.upload);
		play = (ImageButton) findViewById(R.id.play);
		stop = (ImageButton) findViewById(R.id.stop);
		deleteOne = (ImageButton) findViewById(R.id.delete_rec);
		share = (ImageButton) findViewById(R.id.share);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);

		iv = (ImageView) findViewById(R.id.effects);
		iv.setBackgroundResource(R.anim.playing);

		listItems = (RelativeLayout) findViewById(R.id.list_items);

		deleteAll = (ImageButton) findViewById(R.id.delete_all);
		hideList = (ImageButton) findViewById(R.id.hide);
		editRec = (ImageButton) findViewById(R.id.edit_recording);

		anim = (AnimationDrawable) iv.getBackground();

		restore.setOnClickListener(this);
		hideList.setOnClickListener(this);
		deleteAll.setOnClickListener(this);
		deleteOne.setOnClickListener(this);
		play.setOnClickListener(this);
		stop.setOnClickListener(this);
		share.setOnClickListener(this);
		editRec.setOnClickListener(this);
		upload.setOnClickListener(this);

		utils = new Utilities();

		// Listeners
		songProgressBar.setOnSeekBarChangeListener(this);

		// The order matters. getExternal computes the default folder, readPreferences may replace
		// it with prefChosenDir and falls back to that default, setFilePath needs loop from the
		// preferences, and listRecordings lists the final folder.
		getExternal();
		readPreferences();
		setFilePath();
		listRecordings();

		// Uses the single-argument GestureDetector constructor, which is covered by the
		// deprecation suppression on onCreate.
		gestureDetector = new GestureDetector(new MyGestureDetector());

		// find the main view and set the touch listener
		findViewById(R.id.mother_layout).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						gestureDetector.onTouchEvent(event);

						// Returning false leaves the event unconsumed, so the view's own scrolling
						// and clicks still run after the detector has seen it.
						return false;
					}
				});

		// find the scroller and set the touch listener
		findViewById(R.id.scroller).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						return false;
					}
				});

		findViewById(R.id.menu).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						return false;
					}
				});

		findViewById(R.id.browse).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						return false;
					}
				});

		// Keeps the screen on for as long as this window is shown, unless prefKeepScreenOn is
		// false.
		if (enableWake) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * From KitKat on, the local path is prefixed with /Android/data/<package>. Every external
	 * mount is appended into one string. If that string is empty, lacks "/" or contains "]", or
	 * the lookup throws, the primary external storage directory is used as the base instead.
	 * Example: a single mount "/storage/sdcard1" gives "/storage/sdcard1" followed by the local
	 * path.
	 */
	private void getExternal() {
		// From Kit Kat on, the recordings are in the app's own folder, where the services record
		String localRecPath = getResources().getString(R.string.local_rec_path);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			localRecPath = "/Android/data/" + getPackageName() + localRecPath;
		try {
			StringBuilder sB = new StringBuilder();

			ArrayList<String> mounts = SimpleRecsActivity.getExternalMounts();

			for (String item : mounts) {
				sB.append(item);
			}

			String externalHackPath = sB.toString();

			if ((externalHackPath.equals(""))
					|| (!externalHackPath.contains("/"))
					|| (externalHackPath.contains("]"))) {
				recordingPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ localRecPath;
			} else {
				recordingPath = externalHackPath
						+ localRecPath;
			}
		} catch (Exception e) {
			recordingPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ localRecPath;
		}
	}

	/**
	 * Pauses the player and sets playButtonState to 0 so the next tap resumes playback. The player
	 * is stopped and released only when the activity is finishing. Any failure is swallowed so
	 * that super.onPause always runs.
	 */
	@Override
	public void onPause() {
		try {
			if (music != null && music.mediaPlayer != null) {
				if (filePath != null) {
					music.pause();
					playButtonState = 0;
					if (isFinishing()) {
						music.stop();
						music.mediaPlayer.release();
					}
					play.setImageResource(R.drawable.play);
					anim.stop();
				}
			}
		} catch (Exception e) {
		}
		super.onPause();
	}

	/**
	 * Does nothing without a "filePath" extra, which leaves music null; every later use of music
	 * checks for null first. The "file" extra is the name shown in recInfo, which share, edit,
	 * upload and delete use to tell whether a recording is selected.
	 */
	private void setFilePath() {
		Intent in = getIntent();
		if (in.hasExtra("filePath")) {
			filePath = in.getStringExtra("filePath");
			recInfo.setText(in.getStringExtra("file"));
			try {
				FileInputStream fis = new FileInputStream(new File(filePath));
				FileDescriptor fileDescriptor = fis.getFD();
				music = new Music(fileDescriptor);
				// The player holds its own copy of the descriptor once its data source is set.
				fis.close();

				music.play();

				// Posted so that the animation starts once the view is attached to the window,
				// rather than during onCreate.
				iv.post(new Runnable() {
					public void run() {
						anim.start();
					}
				});

				// Starts the 100 ms refresh loop. It keeps running until stop, seek, back or
				// navigation removes it.
				updateProgressBar();

				if (loop) {
					music.setLooping(true);
				}

				play.setEnabled(true);
				stop.setEnabled(true);
				play.setImageResource(R.drawable.pause);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.recording_unavailable), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Creates the folder when it is missing; mkdirs also creates missing parents. Returns true
	 * only when the folder has at least one entry. A null from listFiles, which it gives on an I/O
	 * error, counts as empty.
	 */
	public boolean isRecordingsAvailable() {
		File f = new File(recordingPath);

		if (!f.exists()) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				f.mkdirs();
			} else {
				f.mkdir();
			}
		}
		
		File[] files = f.listFiles();
		
		return files != null && files.length != 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here, and every key still reaches super. The refresh loop
		// is removed before the player is paused. The activity then either just finishes, when it
		// was opened with "fromTracks", or first opens RecordingsActivity when the folder has
		// entries. A running delete-all task is cancelled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setTextColor = false;
			songCurrentDurationLabel = null;
			mHandler.removeCallbacks(mUpdateTimeTask);

			// stop music if it's playing
			try {
				if (music != null && music.mediaPlayer != null) {
					music.pause();
					if (isFinishing()) {
						music.stop();
						music.mediaPlayer.release();
					}
				}
			} catch (Exception e) {
			}

			if (getIntent().hasExtra("fromTracks")) {
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				finish();
			} else {
				if (isRecordingsAvailable()) {
					Intent i = new Intent(this, RecordingsActivity.class);
					startActivity(i);
				}
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				finish();
			}
			if (wipeRecsTask != null) {
				if (wipeRecsTask.getStatus() == AsyncTask.Status.RUNNING) {
					wipeRecsTask.cancel(true);
				}
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		// The first chain compares view ids for the list panel controls. The second chain below
		// compares view references for the player controls, so a tap on hide or restore matches
		// nothing there.
		if (v.getId() == R.id.delete_all) {
			deleteAllRecs();
		} else if (v.getId() == R.id.hide) {
			listItems.setVisibility(View.GONE);
			restore.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.restore) {
			listItems.setVisibility(View.VISIBLE);
			restore.setVisibility(View.GONE);
		}

		// playButtonState: 1 means the pause icon is showing and playback is running, 0 means the
		// play icon is showing. Every path that pauses must set it to 0 so the next tap resumes
		// playback.
		if (v == play && playButtonState == 1 && stopped == false) {
			if (music != null && music.mediaPlayer != null) {
				try {
					music.pause();
				} catch (Exception e) {
				}
				playButtonState = 0;
				play.setImageResource(R.drawable.play);
				anim.stop();
				// The bar is zeroed and max is set back to 100, then the refresh loop is
				// restarted. Within 100 ms the next tick moves the bar back to the paused position
				// read from the player.
				songProgressBar.setProgress(0);
				songProgressBar.setMax(100);
				updateProgressBar();
			}
		} else if (v == play && playButtonState == 0 && stopped == false) {
			playButtonState = 1;
			play.setImageResource(R.drawable.pause);
			try {
				music.play();
				music.setLooping(loop);
			} catch (Exception e) {
			}
			anim.start();
		} else if (v == play && stopped) {
			Intent in = new Intent(this, RecordingsPlayer.class);
			in.putExtra("filePath", filePath);
			in.putExtra("file", recInfo.getText().toString());
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			finish();
		} else if (v == stop) {
			stopPlaying();
		} else if (v == deleteOne) {
			deleteRec();
		} else if (v == share) {
			// An empty recInfo means no recording is selected. Sharing also needs a connected
			// active network.
			if (recInfo.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.share_recording), Toast.LENGTH_LONG)
						.show();
			} else {
				ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					share();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.connect_internet_share), Toast.LENGTH_LONG).show();
				}
			}
		} else if (v == editRec) {
			// The player is stopped and released before the editor opens, because this activity
			// finishes only when a recording is selected.
			setTextColor = false;
			mHandler.removeCallbacks(mUpdateTimeTask);
			try {
				if (music != null && music.mediaPlayer != null) {
					music.stop();
					anim.stop();
					music.mediaPlayer.release();
				}
			} catch (Exception e) {
			}
			if (recInfo.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.select_edit), Toast.LENGTH_LONG).show();
			} else {
				Intent in = new Intent(this, EditRecording.class);
				in.putExtra("filePath", filePath);
				in.putExtra("recordingPath", recordingPath);
				in.putExtra("file", recInfo.getText().toString());
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
				finish();
			}
		} else if (v == upload) {
			if (recInfo.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.select_upload), Toast.LENGTH_LONG).show();
			} else {
				// Unlike edit, upload does not finish this activity. The player keeps its state,
				// and onPause then pauses it.
				Intent in = new Intent(this, UploadOneRecording.class);
				in.putExtra("filePath", filePath);
				in.putExtra("file", recInfo.getText().toString());
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		}
	}

	// update seekbar
	public void updateProgressBar() {
		// Schedules a single tick 100 ms from now. Each tick reposts itself, so calling this while
		// a tick is pending queues a second, parallel chain.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	// periodically updates the seek bar and time labels
	private Runnable mUpdateTimeTask = new Runnable() {
		// The duration and position are read from the player on every tick. With loop off,
		// playback stops once the bar reaches its max of 100, which needs the whole-second
		// position to equal the whole-second duration. With loop on, it never stops here. An
		// exception skips the repost and so ends the loop.
		public void run() {
			long totalDuration = music.mediaPlayer.getDuration();
			long currentDuration = music.mediaPlayer.getCurrentPosition();

			if (!loop) {
				// loop off: stop once the end is reached
				if (songProgressBar.getProgress() == songProgressBar.getMax()) {
					stopPlaying();
				} else {
					try {
						// Displaying Total Duration time
						songTotalDurationLabel.setText(utils.milliSecondsToTimer(totalDuration));
						// Displaying time completed playing
						songCurrentDurationLabel.setText(utils.milliSecondsToTimer(currentDuration));

						// Updating progress bar
						int progress = getProgressPercentage(currentDuration, totalDuration);
						songProgressBar.setProgress(progress);

						mHandler.postDelayed(this, 100);
					} catch (Exception e) {
					}
				}
			} else {
				try {
					// Displaying Total Duration time
					songTotalDurationLabel.setText(utils.milliSecondsToTimer(totalDuration));
					// Displaying time completed playing
					songCurrentDurationLabel.setText(utils.milliSecondsToTimer(currentDuration));

					// Updating progress bar
					int progress = getProgressPercentage(currentDuration, totalDuration);
					songProgressBar.setProgress(progress);

					mHandler.postDelayed(this, 100);
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Function to get Progress percentage
	 * 
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		// Both values are truncated to whole seconds before dividing. Example: position 30,500 ms
		// and duration 61,900 ms give 30 / 61 * 100 = 49.18, returned as 49. A recording shorter
		// than one second gives 0 / 0, which is NaN, and its intValue is 0.
		Double percentage = (double) 0;

		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage = (((double) currentSeconds) / totalSeconds) * 100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * 
	 * @param progress
	 * @param totalDuration
	 *            returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		// The inverse of getProgressPercentage at whole-second resolution. Example: progress 50
		// with a duration of 61,900 ms becomes 61 s, then 30.5, truncated to 30, and returns
		// 30,000 ms.
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * The bar is ignored while it is being dragged; the seek happens only when the touch is
	 * released.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress handler
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Removing the refresh task again covers a release that comes without a matching start.
		mHandler.removeCallbacks(mUpdateTimeTask);
		// With no recording loaded, or after stop released the player, there is nothing to seek.
		if (music == null || stopped) {
			return;
		}
		int totalDuration = music.mediaPlayer.getDuration();
		// The bar's max must be 100 for a progress value to map to a percentage of the duration.
		int currentPosition = progressToTimer(seekBar.getProgress(),
				totalDuration);

		// forward or backward to certain seconds
		music.mediaPlayer.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}

	// get recordings
	public ArrayList<String> getRecordings(String directoryPath) {

		// Returns bare names, not paths, in the order listFiles gives them; subfolders are
		// included as entries. The folder is created when missing. An empty list means the folder
		// is empty or could not be listed.
		ArrayList<String> myFiles = new ArrayList<String>();

		File f = new File(directoryPath);

		if (!f.exists()) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				f.mkdirs();
			} else {
				f.mkdir();
			}
		}

		File[] files = f.listFiles();

		if (files == null || files.length == 0) {
			// no recordings to list
		} else {
			for (int i = 0; i < files.length; i++) {
				myFiles.add(files[i].getName());
			}
		}

		return myFiles;
	}

	/**
	 * The click listener is attached only when the folder has entries, so the placeholder row
	 * shown for an empty folder does nothing when tapped.
	 */
	private void listRecordings() {
		setTextColor = true;
		ArrayList<String> recordingsInFolder = getRecordings(recordingPath);
		ListView lv = getListView();

		if (recordingsInFolder.size() > 0) {
			for (int i = 0; i < recordingsInFolder.size(); i++) {
				items.add(new Item(recordingsInFolder.get(i), ""));
			}

			CustomAdapter lvAdapter = new CustomAdapter(this, items);
			lv.setAdapter(lvAdapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
					// Before relaunching on the tapped row, the refresh loop is stopped and the
					// player is released. The local filePath joins the folder and the row name,
					// for example "<folder>/rec1.3gp".
					mHandler.removeCallbacks(mUpdateTimeTask);
					try {
						if (music != null && music.mediaPlayer != null) {
							music.stop();
							music.mediaPlayer.release();
						}
					} catch (Exception e) {
					}
					String filePath = recordingPath + "/"
							+ items.get(position).getItemName();
					Intent in = new Intent(RecordingsPlayer.this,
							RecordingsPlayer.class);
					in.putExtra("filePath", filePath);
					in.putExtra("file", items.get(position).getItemName());
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					finish();
				}
			});
		} else {
			items.add(new Item(getResources().getString(
					R.string.no_rec), ""));
			CustomAdapter lvAdapter = new CustomAdapter(this, items);
			lv.setAdapter(lvAdapter);
		}
	}

	/**
	 * Asks for confirmation first; only the OK button deletes anything, and No just closes the
	 * dialog.
	 */
	private void deleteAllRecs() {
		AlertDialog.Builder d = new AlertDialog.Builder(
				this);
		d.setTitle(getResources().getString(R.string.delete_recs_title));
		d.setMessage(getResources().getString(R.string.delete_all_recs));
		d.setPositiveButton(
				getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						deleteRecordings(recordingPath, getApplicationContext());
					}
				});

		d.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		d.show();
	}

	@SuppressWarnings("unused")
	private void deleteRecordings(final String recPath, final Context context) {
		// The progress dialog is shown on the UI thread before the background work starts. The
		// deletion runs off that thread, and onPostExecute runs on the UI thread again.
		wipeRecsTask = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				deleteDialog = ProgressDialog.show(
						RecordingsPlayer.this,
						getResources().getString(R.string.delete_all_recs), getResources()
						.getString(R.string.please_wait), true);
			}

			@Override
			protected String doInBackground(String... params) {
				// null when the folder can't be listed or an entry stays
				String result = "";
				try {
					File f = new File(recPath);
					if (f.exists()) {
						String[] files = f.list();
						for (int i = 0; i < files.length; i++) {
							// Each entry is rebuilt from recPath and its name. File.delete removes
							// files and empty subfolders only, so a folder that still has content
							// leaves the result null.
							File file = new File(recPath + "/" + files[i]);
							if (!file.delete()) {
								result = null;
							}
						}
						return result;
					} else {
						// A missing folder counts as success and still shows the success toast.
						return "";
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Deleting everything closes this player instead of refreshing the list. Success is
				// told only when no entry stays.
				deleteDialog.dismiss();
				if (result != null) {
					Toast.makeText(context, getResources().getString(R.string.success_recs_deleted),
							Toast.LENGTH_SHORT).show();
				}
				mHandler.removeCallbacks(mUpdateTimeTask);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				finish();
			}
		};
		// The argument is ignored, because doInBackground reads the captured recPath.
		wipeRecsTask.execute("");
	}

	private void deleteRec() {
		// If the file no longer exists, the Yes button does nothing: there is no toast and no
		// navigation. After a deletion the player is only paused, because the activity is not
		// finishing at that point. Playback then moves to the first remaining entry, or the app
		// returns to SimpleRecsActivity when the folder is empty.
		if (recInfo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.select_delete), Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder d = new AlertDialog.Builder(
					this);
			d.setTitle(getResources().getString(R.string.delete_rec_title));
			d.setMessage(getResources().getString(R.string.delete_one_rec));
			d.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface paramDialogInterface, int paramInt) {
							File f = new File(filePath);
							if (f.exists()) {
								f.delete();
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.success_one_rec_deleted),
										Toast.LENGTH_SHORT).show();
								mHandler.removeCallbacks(mUpdateTimeTask);

								// stop music if it's playing
								try {
									if (music != null
											&& music.mediaPlayer != null) {
										music.pause();
										if (isFinishing()) {
											music.stop();
											music.mediaPlayer.release();
										}
									}
								} catch (Exception e) {
								}

								// start the first recording on the list
								ArrayList<String> recordingsInFolder = getRecordings(recordingPath);

								if (recordingsInFolder.size() > 0) {
									Intent in = new Intent(
											RecordingsPlayer.this,
											RecordingsPlayer.class);
									in.putExtra("filePath", recordingPath + "/"
											+ recordingsInFolder.get(0));
									in.putExtra("file",
											recordingsInFolder.get(0));
									startActivity(in);
									overridePendingTransition(
											R.anim.slide_in_right,
											R.anim.slide_out_left);
									finish();
								} else {
									Intent in = new Intent(
											RecordingsPlayer.this,
											SimpleRecsActivity.class);
									startActivity(in);
									overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_right);
									finish();
								}
							}
						}
					});

			d.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			d.show();
		}
	}

	/**
	 * Sends the file with ACTION_SEND through a chooser. The stream URI is built from
	 * recordingPath and the shown name, so it points at filePath only when the recording sits in
	 * that folder. If no app can handle the intent, a toast is shown.
	 */
	private void share() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("audio/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, recInfo.getText().toString()
				+ " using Smart Sound Recorder Free Android App");
		i.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(recordingPath, recInfo.getText()
						.toString())));
		try {
			startActivity(Intent.createChooser(i, getResources().getString(R.string.send_recording)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.no_email_client),
					Toast.LENGTH_SHORT).show();
		}
	}

	// Reading settings from the preferences
	private void readPreferences() {
		// recordingPath is used as the fallback for prefChosenDir, so getExternal must have run
		// first.
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		enableWake = sharedPrefs.getBoolean("prefKeepScreenOn", true);
		loop = sharedPrefs.getBoolean("prefPlayLoop", true);
		recordingPath = sharedPrefs.getString("prefChosenDir", recordingPath);
	}

	/**
	 * A fling counts only with more than 20 px of horizontal travel, a horizontal speed above 20,
	 * and an angle within ±45 degrees. Example: from (300,200) to (100,180) the slope is 20 / 200
	 * = 0.1, about 5.7 degrees, so right-to-left hides the list. Left-to-right shows it again. Any
	 * exception returns false.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				float slope = (e1.getY() - e2.getY()) / (e1.getX() - e2.getX());
				float angle = (float) Math.atan(slope);
				float angleInDegree = (float) Math.toDegrees(angle);

				if (e1.getX() - e2.getX() > 20
						&& Math.abs(velocityX) > 20) {
					// Horizontal (right -> left) fling
					if ((angleInDegree < 45) && (angleInDegree > -45)) {

						listItems.setVisibility(View.GONE);
						restore.setVisibility(View.VISIBLE);

					}
				} else {
					if (e2.getX() - e1.getX() > 20
							&& Math.abs(velocityX) > 20) {
						// Horizontal (left -> right) fling
						if ((angleInDegree < 45) && (angleInDegree > -45)) {
							listItems.setVisibility(View.VISIBLE);
							restore.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Claims every down event. The touch listeners still return false, so views keep their
			// own handling.
			return true;
		}

	}

	/**
	 * Called by the stop button and by the refresh loop when a non-looping recording reaches the
	 * end. It zeroes the bar and both labels, and shows the play icon so that the next tap
	 * relaunches the activity.
	 */
	private void stopPlaying() {
		try {
			if (music != null && music.mediaPlayer != null) {
				// A playing, paused or finished player is reset and released once; stopped then
				// keeps a second stop from touching the released player.
				if (!stopped) {
					mHandler.removeCallbacks(mUpdateTimeTask);
					songProgressBar.setProgress(0);
					songTotalDurationLabel.setText("0:00");
					songCurrentDurationLabel.setText("0:00");
					music.stop();
					anim.stop();
					stopped = true;
					play.setImageResource(R.drawable.play);
					music.mediaPlayer.release();
				}
			}
		} catch (Exception e) {
		}
	}
}
