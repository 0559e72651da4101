package com.norvilor.killervoicerecorder;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The recorder screen, the app's launcher. Its record button starts BackgroundRecordingService on
 * the first tap and stops the recording on the second. The static views are the ones that both
 * services update while they record.
 */
public class RecordingActivity extends Activity implements OnClickListener,
		ServiceConnection {
	static ImageButton record;
	static TextView timer;
	static View recPreferences;
	static AnimationDrawable recAnim;
	static boolean bluetoothConnected;
	/** The last recording, set by the record button's stop and by ShakeToRecordService. */
	static String filePath, file;

	TextView recInfo;
	BackgroundRecordingService recService;

	// Follows a Bluetooth device's connection for the shake service's Bluetooth mode.
	final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setBluetoothConnected(BluetoothDevice.ACTION_ACL_CONNECTED
					.equals(intent.getAction()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothReceiver, filter);
		showScreen();
	}

	void showScreen() {
		setContentView(R.layout.recorder);
		record = (ImageButton) findViewById(R.id.rec);
		timer = (TextView) findViewById(R.id.timer);
		recPreferences = findViewById(R.id.rec_preferences);
		recAnim = (AnimationDrawable) findViewById(R.id.mic).getBackground();
		recInfo = (TextView) findViewById(R.id.rec_info);
		record.setOnClickListener(this);
		recInfo.setOnClickListener(this);
		findViewById(R.id.recs).setOnClickListener(this);
		recInfo.setText(file);
		startService(new Intent(this, ShakeToRecordService.class));
		// Started from the "Recording Completed." notification: play that recording.
		Intent in = getIntent();
		if ("true".equals(in.getStringExtra("playRecording"))) {
			play(in.getStringExtra("filePath"), in.getStringExtra("file"));
		}
	}

	void setBluetoothConnected(boolean connected) {
		bluetoothConnected = connected;
	}

	// The record button's art shows which tap comes next.
	void showRecording(boolean recording) {
		record.setImageResource(recording ? R.drawable.stop_rec : R.drawable.rec);
		recInfo.setText(file);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rec) {
			Intent service = new Intent(this, BackgroundRecordingService.class);
			if (recService == null) {
				// The service begins recording when it is started.
				startService(service);
				bindService(service, this, BIND_AUTO_CREATE);
				showRecording(true);
			} else {
				recService.stopRecording(getApplicationContext());
				filePath = recService.storeLoc + "/" + BackgroundRecordingService.finalFileName;
				file = BackgroundRecordingService.finalFileName;
				unbindService(this);
				stopService(service);
				recService = null;
				showRecording(false);
			}
		} else if (id == R.id.rec_info) {
			if (file != null) {
				play(filePath, file);
			}
		} else if (id == R.id.recs) {
			startActivity(new Intent(this, RecordingsActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	private void play(String recordingFilePath, String recordingFile) {
		Intent in = new Intent(this, RecordingsPlayer.class);
		in.putExtra("filePath", recordingFilePath);
		in.putExtra("file", recordingFile);
		startActivity(in);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		recService = ((BackgroundRecordingService.BackgroundRecordingServiceBinder) binder)
				.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		recService = null;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(bluetoothReceiver);
		if (recService != null) {
			unbindService(this);
		}
		super.onDestroy();
	}

	/**
	 * Mount points of removable storage: vfat or exfat file systems under /storage or /mnt in
	 * /proc/mounts, other than the primary external storage. Empty when there is none.
	 */
	static ArrayList<String> getExternalMounts() {
		ArrayList<String> mounts = new ArrayList<String>();
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// device, mount point, file system type, options...
				String[] parts = line.split(" ");
				if (parts.length > 2
						&& (parts[2].equals("vfat") || parts[2].equals("exfat"))
						&& (parts[1].startsWith("/storage/") || parts[1].startsWith("/mnt/"))
						&& !parts[1].equals(primary)) {
					mounts.add(parts[1]);
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		return mounts;
	}
}
