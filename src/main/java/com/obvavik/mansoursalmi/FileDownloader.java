/*
 * Queued download requests run one at a time on the IntentService worker thread. Cancel requests
 * are written into a concurrent map on the main thread, and the worker's copy loop checks that map
 * between reads. Each download checks the HTTP status and then the MIME type before it writes
 * anything. It writes to a side file and reports each step through local broadcasts that copy all
 * of the request's extras. Progress and error extras are put on the request intent itself, so
 * every later broadcast for that request also carries them.
 */
package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP, one request after another, into TO_PATH plus
 * AudioCacheMap.TEMP_SUFFIX, and renames the file to TO_PATH once it is complete, so TO_PATH only
 * ever holds whole files. It reports DOWNLOADING, PROGRESS (at most twice a second), DOWNLOADED,
 * CANCELLED and ERROR as local broadcasts that carry the request's extras. A CANCEL request stops
 * the downloads of its URI that were requested before it.
 */
public class FileDownloader extends IntentService {
	// URI -> time of its last cancel request
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Requests are handled one at a time on the worker thread, so a cancel is recorded here, on the
	 * main thread, where the running download sees it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A missing timestamp counts as 0. A newer cancel for the same URI overwrites the
			// older one, so only the latest cancel time is kept.
			cancelTimes.put(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"),
					intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0));
		}
		// The cancel intent still goes into the queue, and onHandleIntent discards it there.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		// A download is cancelled when a cancel for its URI is stamped at or after the download's
		// own request stamp. Example: a request stamped 1000 is stopped by a cancel stamped 1000
		// or 1200, but a request stamped 1500, made after that cancel, still runs.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void send(String name, Intent request) {
		Intent broadcast = new Intent("com.example.audioapp.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets receivers match the broadcast to its download by URI,
		// path and timestamp.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void sendError(Intent request, String errorMessage) {
		// The message goes onto the request intent, so send copies it into the ERROR broadcast
		// along with the other extras.
		request.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
		send("ERROR", request);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel was already recorded in onStartCommand, so nothing is left to do here.
		if ("com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
		long timestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);
		// A request cancelled while it waited in the queue is reported without opening any
		// connection.
		if (isCancelled(fromUri, timestamp)) {
			send("CANCELLED", intent);
			return;
		}
		// All bytes go to this side file. TO_PATH is only created by the rename after a full,
		// uncancelled copy.
		File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// This call sends the request. Network failures throw IOException, which the catch
			// below turns into an ERROR broadcast.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				sendError(intent, getString(R.string.error_http_status, responseCode, connection.getResponseMessage()));
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
			// The check is skipped when the server sends no type or the request gives no list.
			// Entries must be lower-case and without parameters, because the type is lower-cased
			// before lookup: "Audio/MPEG; x=1" is compared as "audio/mpeg".
			if (contentType != null && unacceptable != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType)) {
					sendError(intent, getString(R.string.error_unacceptable_mime_type, mimeType));
					return;
				}
			}
			send("DOWNLOADING", intent);
			// The value is -1 when the server gives no length, and that -1 is sent unchanged as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send PROGRESS. After that, broadcasts are
			// at least 500 ms apart.
			long lastProgressTime = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked before each chunk is written, so a cancel takes effect within one
					// read and the chunk just read is dropped.
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						intent.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes);
						intent.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);
						send("PROGRESS", intent);
					}
				}
			} finally {
				// Streams are closed before the rename or delete below, so the file holds all
				// written bytes when it is moved.
				out.close();
				in.close();
			}
			if (cancelled) {
				// The partial file is removed so it is never mistaken for a finished download.
				tempFile.delete();
				send("CANCELLED", intent);
			} else if (tempFile.renameTo(new File(toPath))) {
				send("DOWNLOADED", intent);
			} else {
				// The rename failed, so the complete side file is removed and the error names the
				// target path.
				tempFile.delete();
				sendError(intent, getString(R.string.unable_to_save_file, toPath));
			}
		} catch (IOException e) {
			// Failures from connecting, reading or writing all land here. If the side file was
			// never created, the delete simply returns false.
			tempFile.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns after a bad status or MIME type.
				connection.disconnect();
			}
		}
	}
}
