/*
 * Tries each pattern in order and returns the first date that parses.
 */
package com.obvavik.mansoursalmi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC 822 dates of podcast feeds, e.g. "Mon, 07 Dec 2026 10:00:00 GMT" or
 * "7 Dec 2026 10:00 +0100".
 */
final class DateParser {
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm z"
	};

	/**
	 * @return null when the text is no such date.
	 */
	static Date parse(String text) {
		for (String pattern : PATTERNS) {
			try {
				// Locale.US reads English day and month names on any device, and a new formatter
				// per call shares no state. The text must not be null. Example: the second sample
				// fails the first three patterns and parses with the last.
				return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
