/*
 * Each CacheItem holds a state, a progress value, a pin flag, and the final and temporary file
 * paths. Every setter goes through item(), which creates a missing entry, so any write can cause
 * an eviction. The getters use items.get, which in an access-ordered map also counts as use and
 * moves the entry to the recent end. readFile and writeFile move the whole map to and from a JSON
 * file. The loader, saver and updater services drive that through AudioCacheService, which holds
 * the maps by file name.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache: one CacheItem per URI, at most capacity of them. The items are kept in order of use;
 * when a new URI does not fit, the least recently used item that is not pinned is evicted and its
 * files are deleted, and the delete listener hears the outcome. The status listener hears every
 * change of an item's state. Downloaded files go to the "audio" folder of the app's cache folder.
 * All methods may be called from any thread.
 */
public class AudioCacheMap {
	/**
	 * Called for each evicted item whose final file existed, with the URI, the local path and
	 * whether File.delete() succeeded. Items with no final file are removed without any call.
	 */
	public interface DeleteListener {
		void onDelete(String fromUri, String toPath, boolean result);
	}

	// A map without room; AudioCacheService never attaches its listeners to it.
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// A download is written to its local path plus this suffix and renamed when complete.
	static final String TEMP_SUFFIX = ".part";

	/**
	 * Called from inside the synchronized setState, so it runs on the caller's thread while the
	 * map's lock is held.
	 */
	public CacheStatusListener statusListener;
	public DeleteListener deleteListener;
	/**
	 * The limit counts pinned items too. Eviction removes only unpinned items, so a map full of
	 * pinned items can stay above the limit.
	 */
	private final int capacity;
	// in access order: the first entry is the least recently used
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	/**
	 * deleteListener may be null, and then evictions are not reported.
	 */
	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public final String getCacheDirectory() {
		// Depends on AudioApplication.context, so the application must have been created first.
		return new File(AudioApplication.context.getCacheDir(), "audio").getPath();
	}

	// The file name starts with the URI's hash, so two URIs with the same last segment differ.
	private String localPathOf(String fromUri) {
		// For a URI whose last segment is ep1.mp3, the name is the hex hash followed by
		// "_ep1.mp3".
		String name = Integer.toHexString(fromUri.hashCode());
		// getLastPathSegment() returns null for a URI with no path, and then the name is the hash
		// alone.
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment != null) {
			name = name + "_" + segment;
		}
		return new File(getCacheDirectory(), name).getPath();
	}

	// The item of fromUri, created when missing. A new item may evict an older one.
	private CacheItem item(String fromUri) {
		// In this access-ordered map, get also moves the entry to the most recently used end.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.localPath = localPathOf(fromUri);
			// A new entry goes in at the recent end, so evict() removes it only when every older
			// entry is pinned.
			items.put(fromUri, item);
			evict();
		}
		return item;
	}

	private void evict() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// Walks from the least recently used entry. Example: capacity 2 with A pinned, then B,
		// then C added. The size is 3, A is skipped, B is removed, the size is now 2 and the loop
		// stops.
		while (items.size() > capacity && it.hasNext()) {
			Map.Entry<String, CacheItem> entry = it.next();
			CacheItem item = entry.getValue();
			if (!item.pinned) {
				it.remove();
				// The partial file is deleted whether or not it exists. Only the deletion of the
				// final file is reported.
				new File(item.localPath + TEMP_SUFFIX).delete();
				File file = new File(item.localPath);
				if (file.exists()) {
					boolean result = file.delete();
					if (deleteListener != null) {
						deleteListener.onDelete(entry.getKey(), item.localPath, result);
					}
				}
			}
		}
	}

	public synchronized int getProgress(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI reads as 0 and, unlike with the setters, no item is created.
		return item != null ? item.progress : 0;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		// The setters create a missing item, so setting progress for a new URI can evict another
		// item.
		item(fromUri).progress = progress;
	}

	public synchronized void setProgressAndState(String fromUri, int progress, CacheItem.State state) {
		item(fromUri).progress = progress;
		// Calling the synchronized setState while holding the lock works because Java's monitors
		// are re-entrant.
		setState(fromUri, state);
	}

	public synchronized void setState(String fromUri, CacheItem.State state) {
		CacheItem item = item(fromUri);
		// Setting the state an item already has notifies nobody.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, state);
			}
		}
	}

	public synchronized CacheItem.State getState(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gives NONE and no item is created.
		return item != null ? item.state : CacheItem.State.NONE;
	}

	// Downloaded means the item's file is in the cache folder, whatever its state says.
	public synchronized boolean isDownloaded(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && new File(item.localPath).exists();
	}

	public synchronized void setPinned(String fromUri, boolean pinned) {
		item(fromUri).pinned = pinned;
	}

	public synchronized boolean isInCache(String fromUri) {
		// containsKey does not count as use, so it leaves the order of use unchanged.
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getCacheItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Never null: an unknown URI gives CacheItem.empty().
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getLocalPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An empty string for an unknown URI.
		return item != null ? item.localPath : "";
	}

	public synchronized String createTempPath(String fromUri) {
		// Derived from the local path and creates the item when it is missing. setTempPath is what
		// stores the path that is actually in use.
		return item(fromUri).localPath + TEMP_SUFFIX;
	}

	public synchronized void setTempPath(String fromUri, String tempPath) {
		item(fromUri).tempPath = tempPath;
	}

	public synchronized String getTempPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An empty string for an unknown URI.
		return item != null ? item.tempPath : "";
	}

	/**
	 * Takes in every item of other. Where both maps hold a URI, other's item wins: AudioCacheService
	 * merges the map it kept recording in into the one just loaded from a file.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// other's entries are copied under other's lock, and that lock is released before this
		// map's lock is taken. So the two locks are never held together, and two maps merging into
		// each other cannot wait on each other.
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// The same CacheItem objects end up in both maps; the items themselves are not
				// copied.
				items.put(entry.getKey(), entry.getValue());
				// Eviction runs after each entry. Entries arrive in other's order, least recently
				// used first, so a full map may evict its own older items or entries merged just
				// before, and their files are deleted.
				evict();
			}
		}
	}

	/**
	 * A cache file in the app's files folder holds a JSON array of the items, least recently used
	 * first.
	 */
	static AudioCacheMap readFile(Context c, String filename) throws IOException, JSONException {
		// openFileInput throws FileNotFoundException for a missing file. The loader and the
		// updater handle that case apart from other errors.
		InputStream in = c.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// The whole file is read and decoded as UTF-8 before parsing. Malformed JSON or a missing
		// key throws JSONException.
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		// Uses AudioCacheService's capacity at load time, not the capacity the file was written
		// with. The map has no delete listener.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.state = CacheItem.State.valueOf(o.getString("state"));
			item.progress = o.getInt("progress");
			item.pinned = o.getBoolean("pinned");
			item.localPath = o.getString("localPath");
			item.tempPath = o.getString("tempPath");
			map.items.put(o.getString("uri"), item);
			// Putting the entries in file order rebuilds the order of use. A file with more
			// unpinned items than the capacity loses its oldest ones: with capacity 3, a file of 5
			// unpinned items drops the first 2 and deletes their files.
			map.evict();
		}
		return map;
	}

	final void writeFile(Context c, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// Only building the JSON holds the lock. The disk write happens outside it, so the setters
		// are not blocked during I/O.
		synchronized (this) {
			// Iterating over entrySet does not change the order of use, so the file keeps the
			// least recently used item first, as readFile expects.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject o = new JSONObject();
				o.put("uri", entry.getKey());
				o.put("state", item.state.name());
				o.put("progress", item.progress);
				o.put("pinned", item.pinned);
				o.put("localPath", item.localPath);
				o.put("tempPath", item.tempPath);
				array.put(o);
			}
		}
		// MODE_PRIVATE replaces the whole file with the new contents.
		OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
