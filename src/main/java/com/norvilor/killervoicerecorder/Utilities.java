package com.norvilor.killervoicerecorder;

import java.util.Locale;

public class Utilities {
	/**
	 * Formats a time for the player's labels: "m:ss", or "h:mm:ss" from an hour on. For example,
	 * 65,000 ms gives "1:05" and 3,725,000 ms gives "1:02:05".
	 */
	public String milliSecondsToTimer(long milliseconds) {
		long hours = milliseconds / (1000 * 60 * 60);
		long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (milliseconds % (1000 * 60)) / 1000;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
