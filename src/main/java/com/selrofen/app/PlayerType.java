/*
 * Four audio sources, of which only STREAM counts as a live stream.
 */
package com.selrofen.app;

/**
 * Where a track's audio comes from.
 */
public enum PlayerType {
    ASSET, FILE, URL, STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
