/*
 * Subclasses produce a TrackInfo in doInBackground, calling readTags there for files.
 * onPostExecute, on the main thread, hands the result to whichever of the two listeners the
 * constructor set. Each instance has at most one of them.
 */
package com.obvavik.mansoursalmi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The result goes to the Callback, and a file's tags also to an
 * AlbumInfoListener, on the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

	interface Callback {
		void onComplete(TrackInfo trackInfo);
	}

	private final Callback callback;
	private final AlbumInfoListener albumInfoListener;
	/**
	 * Written on the background thread and read in onPostExecute; stays null when a subclass never
	 * reaches readTags.
	 */
	private AlbumInfo albumInfo;

	TrackInfoTask(Callback callback) {
		this.callback = callback;
		this.albumInfoListener = null;
	}

	TrackInfoTask(AlbumInfoListener albumInfoListener) {
		this.callback = null;
		this.albumInfoListener = albumInfoListener;
	}

	/**
	 * Reads the album, artist and genre of the source set on the retriever for the
	 * AlbumInfoListener, and releases the retriever.
	 * @return TrackInfo.empty(): a file has no stream status.
	 */
	TrackInfo readTags(MediaMetadataRetriever retriever) {
		albumInfo = new AlbumInfo();
		albumInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		albumInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		albumInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		try {
			// The tags have already been copied, so a failing release is only logged and the
			// result is still returned.
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TrackInfo.empty();
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (callback != null) {
			callback.onComplete(trackInfo);
		}
		if (albumInfoListener != null) {
			albumInfoListener.onAlbumInfo(albumInfo);
		}
	}
}
