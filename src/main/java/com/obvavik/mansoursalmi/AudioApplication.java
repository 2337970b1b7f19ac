/*
 * Stores the application object in a static field when the process starts, so code with no Context
 * of its own can still reach one.
 */
package com.obvavik.mansoursalmi;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that have none: ConnectionUtils asks it
 * for the device's connectivity, AudioCacheMap for the cache folder.
 */
public class AudioApplication extends Application {
	/**
	 * null until onCreate has run; the code that reads it needs the application to have started.
	 */
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
