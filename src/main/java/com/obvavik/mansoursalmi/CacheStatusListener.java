/*
 * A callback interface that receives the URI and its new state.
 */
package com.obvavik.mansoursalmi;

/**
 * Told by AudioCacheMap whenever the state of one of its items changes.
 */
public interface CacheStatusListener {
	void onStatusChanged(String fromUri, CacheItem.State state);
}
