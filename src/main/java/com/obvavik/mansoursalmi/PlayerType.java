/*
 * Two play modes, with no data or behaviour of their own.
 */
package com.obvavik.mansoursalmi;

/**
 * How an episode is played when it is not yet in the cache: streamed from its URL, or downloaded
 * first and then played from the cache file. Chosen in PodcastPreferences.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
