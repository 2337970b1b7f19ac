/*
 * Static helpers that ask the system each time instead of caching results, so every answer
 * reflects the moment of the call.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state, read from the system at each call through the
 * application context that AudioApplication keeps.
 */
public class ConnectionUtils {

	private static NetworkInfo getActiveNetworkInfo() {
		// AudioApplication.context must be set before any call; the returned info is null when no
		// network is active, and callers treat that as offline.
		ConnectivityManager manager = (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		// Wifi must be both the active network and connected; a connected mobile network gives
		// false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// Queued downloads may start whenever there is a connection.
	public static boolean isDownloadAllowed() {
		return isConnected();
	}

	public static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
