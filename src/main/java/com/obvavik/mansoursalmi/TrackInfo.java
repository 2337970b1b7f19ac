/*
 * A plain holder that the stream task fills field by field; the shared EMPTY instance marks a
 * missing result.
 */
package com.obvavik.mansoursalmi;

/**
 * What a stream's Shoutcast status page tells.
 */
final class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	int onlineStatus;		// 1 when the stream is up, 0 when it is down
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;			// kbit/s
	/**
	 * Starts empty rather than null, so getTitle on EMPTY also returns a string.
	 */
	String title = "";

	/**
	 * The one instance that stands for "nothing found"; callers compare with it by reference.
	 */
	static TrackInfo empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}
}
