package com.norvilor.killervoicerecorder;

import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The simple recorder screen: one big record/stop button and the timer. It records as
 * RecordingActivity does, through its own static views, which the services update.
 */
public class SimpleRecsActivity extends RecordingActivity {
	static ImageButton record;
	static TextView timer;
	static AnimationDrawable recAnim;
	static boolean bluetoothConnected;

	@Override
	void showScreen() {
		setContentView(R.layout.recording);
		record = (ImageButton) findViewById(R.id.rec);
		timer = (TextView) findViewById(R.id.timer);
		recAnim = (AnimationDrawable) findViewById(R.id.mic).getBackground();
		record.setOnClickListener(this);
		showRecording(false);
	}

	@Override
	void setBluetoothConnected(boolean connected) {
		bluetoothConnected = connected;
	}

	// Screens over 8 inches get the large art, as ShakeToRecordService sets it.
	@Override
	void showRecording(boolean recording) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double density = dm.density * 160;
		boolean large = Math.sqrt(Math.pow(dm.widthPixels / density, 2)
				+ Math.pow(dm.heightPixels / density, 2)) > 8;
		if (large) {
			record.setImageResource(recording ? R.drawable.stop_rec_large : R.drawable.rec_large);
		} else {
			record.setImageResource(recording ? R.drawable.simple_stop_rec : R.drawable.simple_rec);
		}
		timer.setTextSize(large ? 60 : 40);
	}
}
