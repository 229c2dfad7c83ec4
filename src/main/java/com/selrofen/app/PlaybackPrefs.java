/*
 * Every method returns a constant, so each branch that reads one always goes the same way;
 * changing a value here changes it for all readers at once.
 */
package com.selrofen.app;

/**
 * The cache settings read by the cache service and the screens' cache tasks. The app has no
 * settings screen, so the values are fixed.
 */
final class PlaybackPrefs {

    /**
     * Remote files may be downloaded into the cache (and cached files deleted).
     */
    static boolean canDownload() {
        return true;
    }

    /**
     * Downloaded items whose file is still in the cache stay marked.
     */
    static boolean isKeepCacheEnabled() {
        return true;
    }

    /**
     * Queued items are not requeued for download by the cache tasks.
     */
    static boolean isContinuousCacheEnabled() {
        return false;
    }
}
