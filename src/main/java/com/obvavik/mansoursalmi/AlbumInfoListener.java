package com.obvavik.mansoursalmi;

/**
 * Receives a file's tags from UrlTrackInfoTask or AssetTrackInfoTask on the main thread.
 */
interface AlbumInfoListener {
	/**
	 * @param albumInfo null when the file could not be read.
	 */
	void onAlbumInfo(AlbumInfo albumInfo);
}
