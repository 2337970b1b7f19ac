/*
 * Fetches a stream server's status page on the background thread, cuts the text between the body
 * tags into seven comma-separated fields and fills a TrackInfo from them. Failures are kept in two
 * fields during doInBackground and reported in onPostExecute on the main thread. That report comes
 * after the base class has handed the result to its own callback, if it has one.
 */
package com.obvavik.mansoursalmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast v1 stream's status page, <stream base>/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,title": execute(streamUri).
 */
final class StreamTrackInfoTask extends TrackInfoTask<String> {

	/**
	 * On failure onError comes first and then onTrackInfo(TrackInfo.empty()), so the result always
	 * arrives.
	 */
	interface Callback {
		void onTrackInfo(TrackInfo trackInfo);

		/**
		 * @param errorCode -1 when the page can't be read, -3 when the answer is no status page.
		 */
		void onError(String message, int errorCode);
	}

	private Callback streamCallback;
	private String errorMessage;
	/**
	 * Stays zero unless doInBackground fails; onPostExecute reads it to decide whether onError is
	 * called.
	 */
	private int errorCode;

	StreamTrackInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	StreamTrackInfoTask(Callback callback) {
		// The cast chooses the base constructor for the null argument, since null would fit both
		// TrackInfoTask.Callback and AlbumInfoListener.
		super((TrackInfoTask.Callback)null);
		streamCallback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String body;
		try {
			// the status page sits at the root of the stream's server
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			// Shoutcast v1 answers with the stream itself unless the client looks like a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder page = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				page.append(line);
			}
			reader.close();
			body = page.toString();
		} catch (IOException e) {
			errorCode = -1;
			errorMessage = e.toString();
			return TrackInfo.empty();
		}
		int start = body.indexOf("<body>");
		int end = body.indexOf("</body>");
		// The limit of 7 keeps commas inside the title: "1,1,5,100,3,128,A, B" gives the title "A,
		// B". A page lacking either tag gives no fields, so fields[0] throws and lands in the
		// error branch below.
		String[] fields = (start >= 0 && end > start ? body.substring(start + 6, end).split(",", 7) : new String[0]);
		try {
			TrackInfo trackInfo = new TrackInfo();
			trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
			trackInfo.onlineStatus = Integer.parseInt(fields[1].trim());
			trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
			trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
			trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
			trackInfo.bitrate = Integer.parseInt(fields[5].trim());
			trackInfo.title = fields[6];
			return trackInfo;
		} catch (RuntimeException e) {
			// Missing fields (ArrayIndexOutOfBoundsException) and non-numeric ones
			// (NumberFormatException) both end here.
			errorCode = -3;
			errorMessage = "Not a Shoutcast status page: " + body;
			return TrackInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		super.onPostExecute(trackInfo);
		if (streamCallback != null) {
			if (errorCode != 0) {
				streamCallback.onError(errorMessage, errorCode);
			}
			streamCallback.onTrackInfo(trackInfo);
		}
	}
}
