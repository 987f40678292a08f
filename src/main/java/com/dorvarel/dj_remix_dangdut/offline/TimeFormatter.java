/*
 * Static formatter for playback times. Locale.US keeps the digits the same whatever the device
 * language.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(long millis) {
		// Example: 3 725 000 ms is 3725 s, or 1 hour, 2 minutes and 5 seconds, giving "1:02:05".
		// 65 000 ms gives "1:05".
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
