/*
 * Three end-of-track behaviours, which PlaylistStorage writes and reads back by constant name.
 */
package com.selrofen.app;

/**
 * What happens at the end of a track; stored by name under REPEAT_MODE.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
