/*
 * Unit tests for Playlist, PlaylistExpander, PlaylistAdapter and the playlist navigation rules,
 * run under Robolectric. Most tests build a small in-memory playlist with the playlist helper,
 * move its cursor with setCurrentIndex, moveToNext and moveToPrevious, then check getCurrentIndex.
 * The cursor is -1 when no item is current. The tests cover the end of the list under each repeat
 * mode, manual advance, shuffle order, playlist identity, index lookup, and how the adapter marks
 * the current row.
 */
package com.selrofen.app;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Makes each uri both the item's uri and its title, with a null description and the URL
     * source. Assertions can then name a row by its uri alone.
     */
    private static Playlist playlist(String id, String... uris) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String uri : uris) {
            items.add(new AudioItem(uri, uri, null, PlayerType.URL));
        }
        return new Playlist(id, "p", "S", items);
    }

    @Test
    public void buildsAScreensPlaylistFromItsArrays() {
        // The four arrays line up by index: uri, title, description and kind. Row 0 is "a.wav",
        // "A", "first", "asset", and rows 1 and 2 follow the same pattern.
        Playlist p = new PlaylistExpander(RuntimeEnvironment.getApplication())
                .setPath("Audio65453/playlist_1")
                .withTracks(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
                        new String[] {"A", "B", "L"},
                        new String[] {"first", "second", "live"},
                        new String[] {"asset", "url", "stream"})
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.ALL_TRACKS)
                .setOwnerClass("com.selrofen.app.Audio65453")
                .build();

        assertEquals("Audio65453/playlist_1", p.getId());
        // The folder is the part of the id before the slash.
        assertEquals("Audio65453", p.getFolder());
        assertEquals(3, p.size());
        AudioItem first = p.getItem(0);
        assertEquals("a.wav", first.getUri());
        assertEquals("A", first.getTitle());
        assertEquals("first", first.getDescription());
        assertTrue(first.isAsset());
        assertEquals(PlayerType.URL, p.getItem(1).getSource());
        assertTrue(p.getItem(2).getSource().isLiveStream());
        assertEquals(RepeatMode.ALL_TRACKS, p.getRepeatMode());
    }

    /**
     * On an empty list, every move leaves the cursor at -1 and the current item at null, and none
     * of the moves throws.
     */
    @Test
    public void anEmptyPlaylistHasNoCurrentItem() {
        Playlist p = playlist("x");
        p.moveToNext(AdvanceMode.MANUAL);
        p.moveToNext(AdvanceMode.AUTOMATIC);
        p.moveToPrevious();
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // With the default repeat mode, an automatic advance past the last track ends playback, so
        // the cursor becomes -1.
        Playlist p = playlist("x", "a", "b", "c");
        p.setCurrentIndex(2);
        p.moveToNext(AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ONE_TRACK);
        p.setCurrentIndex(2);
        p.moveToNext(AdvanceMode.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());

        // The index is not reset here, so it is still 2 from the ONE_TRACK step, and ALL_TRACKS
        // wraps it to 0.
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.moveToNext(AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
    }

    /**
     * A manual advance ignores the repeat mode. From index 2 of 3 it always reaches 0, and the
     * mode name in the message tells which mode failed.
     */
    @Test
    public void aTapOnNextAlwaysMovesOnAndWraps() {
        Playlist p = playlist("x", "a", "b", "c");
        for (RepeatMode mode : RepeatMode.values()) {
            p.setRepeatMode(mode);
            p.setCurrentIndex(2);
            p.moveToNext(AdvanceMode.MANUAL);
            assertEquals(mode.name(), 0, p.getCurrentIndex());
        }
    }

    @Test
    public void previousWrapsFromTheFirstToTheLast() {
        Playlist p = playlist("x", "a", "b", "c");
        p.setCurrentIndex(0);
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
    }

    /**
     * Indexes in the set are positions in the original list, not in the shuffled order. Starting
     * at 3, four manual steps reach the other four items, and a fifth step wraps back to 3. This
     * shows that the shuffled order begins with the item that was current.
     */
    @Test
    public void shufflePlaysEveryItemOnceStartingWithTheCurrentOne() {
        Playlist p = playlist("x", "a", "b", "c", "d", "e");
        p.setCurrentIndex(3);
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        for (int i = 1; i < p.size(); i++) {
            p.moveToNext(AdvanceMode.MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), played);
        p.moveToNext(AdvanceMode.MANUAL);
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistAndSameOrder() {
        // Same id with different items still counts as the same playlist. Same order needs the
        // same id and the same items in the same order.
        Playlist p = playlist("x", "a", "b");
        assertTrue(p.isSamePlaylist(playlist("x", "b")));
        assertFalse(p.hasSameOrder(playlist("x", "b", "a")));
        assertTrue(p.hasSameOrder(playlist("x", "a", "b")));
        assertFalse(p.isSamePlaylist(playlist("y", "a", "b")));
        assertFalse(p.hasSameOrder(playlist("y", "a", "b")));
    }

    @Test
    public void theListShowsEveryItemAndMarksTheCurrentOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Playlist p = playlist("x", "a", "b");
        p.setCurrentIndex(1);
        // simple_list_item_2 puts each title in text1. Because titles equal uris, row 0 shows "a",
        // and the row at the current index is the activated one.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, p, android.R.layout.simple_list_item_2);
        ListView list = new ListView(activity);

        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        View current = adapter.getView(1, null, list);
        assertEquals("a", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(current.isActivated());
    }

    @Test
    public void findsTheIndexOfAnItemOrUri() {
        // A lookup by item also compares the source. "b" with STREAM misses the URL item "b",
        // while the null title of the probe item does not stop a match.
        Playlist p = playlist("x", "a", "b");
        assertEquals(1, p.indexOf("b"));
        assertEquals(1, p.indexOf(new AudioItem("b", null, null, PlayerType.URL)));
        assertEquals(-1, p.indexOf("c"));
        assertEquals(-1, p.indexOf(new AudioItem("b", null, null, PlayerType.STREAM)));
    }
}
