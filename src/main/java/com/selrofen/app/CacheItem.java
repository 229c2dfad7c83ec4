/*
 * Holds one cache entry's fields; a new item starts with state NONE, not downloaded and progress
 * 0.
 */
package com.selrofen.app;

/**
 * One cache entry: its state, the file it is stored in, whether that file is complete, and the
 * progress last set for it.
 */
public class CacheItem {

    CacheState state = CacheState.NONE;
    String path = "";
    boolean downloaded;
    int progress;

    /**
     * Returns a new item on each call, so callers never share one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
