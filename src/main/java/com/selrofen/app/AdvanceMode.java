/*
 * AudioService passes MANUAL for the next action and AUTOMATIC when a track completes.
 */
package com.selrofen.app;

/**
 * Why the playlist moves on: a user's tap, or the end of a track.
 */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
