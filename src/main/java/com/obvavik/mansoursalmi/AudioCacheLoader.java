/*
 * Handles one request at a time on the IntentService worker thread. It reads the map with
 * AudioCacheMap.readFile and stores it with AudioCacheService.registerCacheMap. It then sends a
 * local broadcast whose action ends in the result word, so the receiver can tell LOADED,
 * FILE_NOT_FOUND and ERROR apart by the action alone.
 */
package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map under that name
 * with AudioCacheService and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. The
 * broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		String result;
		try {
			// If reading fails, nothing is registered and any map already registered under the
			// name stays as it was.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFile(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied back, so the receiver can match the reply to its
		// request and act on flags such as MERGE_AND_DELETE.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
