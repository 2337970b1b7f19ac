/*
 * Runs each request on the IntentService worker thread, already in the foreground like the saver.
 * It first checks that the downloaded file exists. It then takes the registered map for
 * AUDIO_CACHE_FILENAME, or builds one from the file. It marks the key, writes the file and reports
 * through a local broadcast. A registered map is changed in place, so its holders see the entry at
 * once; otherwise only the file changes.
 */
package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY (file PATH) as pinned and DOWNLOADED in the cache
 * file AUDIO_CACHE_FILENAME, which is not AudioCacheService's current file: in the map registered
 * under that name if there is one, else in the map read from the file (a new one if there is no
 * file), and writes that file. Broadcasts SAVED with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT); CANCELLED when the downloaded file is gone, ERROR when the cache file cannot be
 * read or written. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	// differs from AudioCacheService's and AudioCacheSaver's notification ids
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// uses the "audio_cache" channel that AudioCacheService creates
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
		String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
		String result = "CANCELLED";
		// When the downloaded file is gone, no map is read or changed and the result stays
		// CANCELLED.
		if (new File(path).exists()) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				// A registered map is changed rather than the file alone, so the in-memory map and
				// the file agree.
				if (map == null) {
					try {
						map = AudioCacheMap.readFile(this, filename);
					} catch (FileNotFoundException e) {
						// With no file yet, the map starts empty with the service's capacity and
						// no delete listener, so evictions here are not reported.
						map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
					}
				}
				// setPinned creates the item when it is missing. Once pinned, the item is skipped
				// by every later eviction, so the download stays listed.
				map.setPinned(key, true);
				// setState notifies the map's status listener only when the state changes. A map
				// read from the file has no listener.
				map.setState(key, CacheItem.State.DOWNLOADED);
				map.writeFile(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied back, including AUTOPLAY and AUTOPLAY_INTENT, so
		// the receiver can carry on with what the request asked for.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
