/*
 * Lists every state an entry can have, covering both the download and the playback of its audio.
 */
package com.selrofen.app;

/**
 * State of one cache entry; the name is broadcast as the STATUS extra of STATUS_CHANGE.
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
