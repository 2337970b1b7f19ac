/*
 * The background step of the track-info task for files packed in the assets. It points a
 * MediaMetadataRetriever at the descriptor's range of bytes. TrackInfoTask's readTags then turns
 * the retriever into the result.
 */
package com.obvavik.mansoursalmi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets: execute(getAssets().openFd(path)). The
 * descriptor is closed here.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetTrackInfoTask(Callback callback) {
		super(callback);
	}

	AssetTrackInfoTask(AlbumInfoListener albumInfoListener) {
		super(albumInfoListener);
	}

	/**
	 * @return TrackInfo.empty(); the AlbumInfoListener gets null when the file can't be read.
	 */
	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select this asset's bytes inside the larger file that holds
			// all the assets.
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			assets[0].close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure ends here with the empty result. This includes a missing argument,
			// because assets[0] is read inside the try.
			return TrackInfo.empty();
		}
		return readTags(retriever);
	}
}
