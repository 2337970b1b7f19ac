/*
 * Looks items up by URI only; nothing here changes the cache.
 */
package com.obvavik.mansoursalmi;

/**
 * What the playlist rows read from the cache: the state and the saved play position of a URI.
 */
public interface CacheController {
	int getProgress(String fromUri);

	CacheItem.State getState(String fromUri);
}
