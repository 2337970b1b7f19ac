/*
 * Turns milliseconds and byte counts into display strings; times use Locale.US so the digits stay
 * ASCII, while sizes use the platform's short file size text.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
final class TimeFormatter {

	/**
	 * @param millis a play position or length in milliseconds.
	 * @return "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00".
	 */
	static String formatTime(int millis) {
		int seconds = millis / 1000;
		if (seconds >= 3600) {
			// Example: 3725000 ms is 3725 s, which gives 1:02:05; 125000 ms falls through to the
			// line below and gives 2:05.
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * @param seconds a length in seconds, as AudioItem.duration holds it.
	 */
	static String formatDuration(int seconds) {
		// The product stays within int only up to 2147483 seconds, about 596 hours.
		return formatTime(seconds * 1000);
	}

	/**
	 * @param pattern takes the two sizes as strings, e.g. "%1$s of %2$s".
	 */
	static String formatProgress(Context context, long bytesCopied, long bytesTotal, String pattern) {
		return String.format(pattern, Formatter.formatShortFileSize(context, bytesCopied), Formatter.formatShortFileSize(context, bytesTotal));
	}

	/**
	 * @param pattern takes the size as a string, e.g. "%1$s".
	 */
	static String formatProgress(Context context, long bytesCopied, String pattern) {
		return String.format(pattern, Formatter.formatShortFileSize(context, bytesCopied));
	}

	/**
	 * A byte count in kilobytes, so that a file's size fits a ProgressBar's int.
	 */
	static int toProgressUnits(long bytes) {
		// Truncating division: 1023 bytes gives 0 and 5000 bytes gives 4; an int holds sizes up to
		// about 2 TB this way.
		return (int)(bytes / 1024);
	}
}
