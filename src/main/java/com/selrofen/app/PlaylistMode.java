/*
 * Two play orders; PlaylistExpander.build shuffles any playlist whose mode is SHUFFLE.
 */
package com.selrofen.app;

/**
 * Play order of a playlist; stored by name under PLAYLIST_MODE.
 */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
