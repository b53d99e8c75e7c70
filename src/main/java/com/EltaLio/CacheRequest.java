package com.EltaLio;

/**
 * The audio cache as its clients see it.
 */
public interface CacheRequest {

    /** Told of each change of a cached track's state. */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
