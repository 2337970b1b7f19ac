/*
 * Deletes every given path on the background thread and passes one combined result to the callback
 * on the main thread.
 */
package com.obvavik.mansoursalmi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on the main thread whether all of them were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean successful);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean successful = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every path after a failure, and any single
			// failed delete makes the result false. With no paths the result stays true.
			successful &= new File(path).delete();
		}
		return successful;
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		callback.onComplete(successful);
	}
}
