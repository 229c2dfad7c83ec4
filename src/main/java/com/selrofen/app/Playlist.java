/*
 * Keeps a private copy of the tracks and one current position, with -1 meaning none. Moves work in
 * steps: stepOf maps a position to its place in the order of play and positionAt maps it back,
 * both the identity unless the mode is SHUFFLE, where order is used. shuffle fills order but does
 * not switch the mode, so it only matters under SHUFFLE.
 */
package com.selrofen.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current one, its play order (sequential or shuffled), its repeat mode
 * and the player's state. Indices are list positions; shuffle changes only the order of play.
 */
public class Playlist {

    static final String KIND_PLAYLIST = "playlist";

    private final String id;
    private final String name;
    private final String folder;
    private final List<AudioItem> items;
    String title;
    String description;
    String artist;
    String genre;
    /** Positions of the items in order of play; a permutation of 0..size-1. */
    int[] order;
    /**
     * -1 means no current item; setCurrentIndex and the moves keep it either -1 or a valid
     * position.
     */
    int currentIndex = -1;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        // The list is copied, so later changes to the caller's list do not reach this playlist.
        this.items = new ArrayList<AudioItem>(items);
        // order starts as the identity 0,1,2,..., so SHUFFLE before any shuffle plays in list
        // order.
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the screen's track kinds name a remote list that expanding replaces by its entries.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The two arrays are read in parallel up to the shorter one; a playlist kind with an empty
        // file entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (KIND_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing playlists; they compare by their fields, so there is nothing to prepare.
     */
    public static void checkState() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that isSameAs the given one wins; -1 if none does.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range input clears the current item instead of keeping an invalid one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a failed search result of -1 from matching when there is no current
        // item.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /**
     * Makes a new order of play holding every item once; the current item, if any, comes first.
     */
    public void shuffle() {
        // Example with 5 items and current 2: positions 0,1,3,4 are shuffled, say to 4,0,3,1, then
        // 2 is put in front, giving order 2,4,0,3,1. With no current item all positions are
        // shuffled.
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, new Random());
        if (isValidIndex(currentIndex)) {
            positions.add(0, currentIndex);
        }
        // With currentIndex either -1 or valid, positions holds each position exactly once, so
        // order stays a permutation of 0..size-1.
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /**
     * Moves to the next item in order of play. A tap always moves on and wraps around; at the end of
     * a track, ONE_TRACK stays on it, ALL_TRACKS wraps around and OFF leaves no current item after
     * the last one.
     */
    public void moveToNext(AdvanceMode mode) {
        // An empty list has no steps, so the current item is left as it is.
        if (items.isEmpty()) {
            return;
        }
        // ONE_TRACK repeats only a track that exists; with no current item it falls through and
        // picks the first.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current item stepOf gives -1, so the move starts at step 0, the first in order
        // of play.
        int step = stepOf(currentIndex) + 1;
        // Example with 3 items, sequential, current 2: step 3 is past the end, so AUTOMATIC with
        // OFF clears the current item, and every other case wraps to step 0.
        if (step >= order.length) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            step = 0;
        }
        currentIndex = positionAt(step);
    }

    /**
     * Moves to the previous item in order of play; the first wraps around to the last.
     */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Example with 4 items: step 0 gives -1 and wraps to step 3; with no current item -1 gives
        // -2, which also wraps to the last step.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            step = order.length - 1;
        }
        currentIndex = positionAt(step);
    }

    private int stepOf(int index) {
        // In SHUFFLE the step is found by a linear search of order; a position not in it gives -1.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    private int positionAt(int step) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[step] : step;
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * The same playlist, though its tracks may have changed since (an expanded or reloaded copy).
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compared by id alone; names, items and order of play are not looked at.
        return other != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same places, so an order of play fits both.
     */
    public boolean hasSameOrder(Playlist other) {
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are compared place by place with isSameAs, so the same tracks in another order
            // fail.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }
}
