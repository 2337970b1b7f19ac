/*
 * A plain holder that the track-info tasks fill and hand to AlbumInfoListener.
 */
package com.obvavik.mansoursalmi;

/**
 * A file's album, artist and genre tags; a missing tag is null.
 */
final class AlbumInfo {
	String album;
	String artist;
	String genre;
}
