/*
 * Declares reads and writes of one entry's fields by address, along with the cache folder and path
 * naming; setProgressWithStatus sets progress and state together in one call, and setListener
 * takes the CacheListener for state changes.
 */
package com.selrofen.app;

/**
 * Download cache entries keyed by the audio address.
 */
public interface CacheStore {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressWithStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String generatePath(String uri);
}
