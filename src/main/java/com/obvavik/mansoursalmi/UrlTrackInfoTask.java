/*
 * Opens a remote file through MediaMetadataRetriever on the background thread and passes it to the
 * base class's readTags, which reads the album, artist and genre.
 */
package com.obvavik.mansoursalmi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file: execute(uri).
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {

	UrlTrackInfoTask(Callback callback) {
		super(callback);
	}

	UrlTrackInfoTask(AlbumInfoListener albumInfoListener) {
		super(albumInfoListener);
	}

	/**
	 * @return TrackInfo.empty(); the AlbumInfoListener gets null when the file can't be read.
	 */
	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Sent with an empty header map; a source that can't be opened throws here, and
			// readTags is skipped.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		}
		return readTags(retriever);
	}
}
