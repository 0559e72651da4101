package com.norvilor.killervoicerecorder;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Plays one recording. The player is prepared on the given descriptor when this is built, and
 * the owner releases mediaPlayer when done with it.
 */
public class Music {
	MediaPlayer mediaPlayer;

	public Music(FileDescriptor fileDescriptor) throws IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(fileDescriptor);
		mediaPlayer.prepare();
	}

	public void play() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void stop() {
		mediaPlayer.stop();
	}

	public void setLooping(boolean looping) {
		mediaPlayer.setLooping(looping);
	}
}
