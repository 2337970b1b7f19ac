/*
 * A mutable record per cached URI, with a state enum that maps each state to a label string; NONE
 * maps to none.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache and play state of a URI, its saved play position, and
 * where its file lies in the cache folder.
 */
public class CacheItem {
	public enum State {
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming);

		/**
		 * A string resource id; 0 means the state has no label.
		 */
		private final int labelId;

		State(int labelId) {
			this.labelId = labelId;
		}

		// NONE has no label.
		public String getLabel(Context c) {
			return labelId != 0 ? c.getString(labelId) : "";
		}
	}

	/**
	 * A single shared instance: a change to its fields is seen by every caller of empty().
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public State state = State.NONE;
	// the saved play position in milliseconds
	public int progress;
	// a pinned item is never evicted from its map
	public boolean pinned;
	/**
	 * Both paths start empty rather than null.
	 */
	public String localPath = "";
	public String tempPath = "";

	public static CacheItem empty() {
		return EMPTY;
	}
}
