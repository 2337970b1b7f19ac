/*
 * Each request runs on the IntentService worker thread. onCreate has already put the service in
 * the foreground with a notification before the first request runs. The map is looked up by file
 * name in AudioCacheService and written with writeFile. The outcome is sent as a local broadcast
 * whose action ends in the result word.
 */
package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder and broadcasts SAVED; CANCELLED when no map is registered under the name, ERROR when the
 * file cannot be written. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	// differs from AudioCacheService's and AudioCacheUpdater's notification ids
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				// writeFile holds the map's lock only while building the JSON, so download updates
				// to the same map can go on during the disk write.
				map.writeFile(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader, this sends back only FILENAME, not the request's other extras.
		broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
