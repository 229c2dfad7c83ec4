/*
 * Robolectric tests that drive the Audio74201 screen through the Screen harness and check its
 * track list, playback controls, shuffle and repeat indicators, menus, dialogs and behaviour
 * across recreation. Every test begins with open(), so the activity starts with external storage
 * mounted. A test taps rows, clicks views, selects menu items and advances playback with play(ms),
 * then checks the player state, the playlist index and the shown text. Some tests destroy the
 * first screen and open a second one to show that the chosen modes carry over.
 */
package com.selrofen.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;


import static com.selrofen.app.Screen.text;
import static com.selrofen.app.Screen.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio74201Test {

    /**
     * Sets the storage state before the Screen is built, so the activity sees mounted storage from
     * its first lifecycle call.
     */
    private Screen<Audio74201> open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new Screen<Audio74201>("Audio74201");
    }

    @Test
    public void listsTheTracksAndTheControls() throws Exception {
        Screen<Audio74201> s = open();
        ListView list = s.activity.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Tone E5", text(list.getChildAt(1), android.R.id.text1));
        assertEquals("A tone file fetched from the content server", text(list.getChildAt(2), android.R.id.text2));
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.time_current, R.id.time_total }) {
            assertEquals(View.VISIBLE, s.activity.findViewById(id).getVisibility());
        }
        // assertSame checks identity: the activity must hold the very cache object the harness
        // supplies, not an equal copy.
        assertSame(s.cache, s.activity.audioCacheService);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
        Screen<Audio74201> s = open();
        s.tap(1);
        s.play(2000);
        assertEquals(PlayerState.Playing, s.audio.getState());
        assertEquals(1, s.activity.playlist.getCurrentIndex());
        // The title view shows exactly the player's now-playing text, and that text includes the
        // track name.
        assertEquals(s.audio.getNowPlayingText(), s.text(R.id.track_title));
        assertTrue(s.text(R.id.track_title).contains("Tone E5"));
        SeekBar bar = (SeekBar) s.activity.findViewById(R.id.seekbar);
        int progress = bar.getProgress();
        String time = s.text(R.id.time_current);
        assertEquals("0:10", s.text(R.id.time_total));
        s.play(2000);
        // Progress grows by at least the 2000 ms just played, so the seek bar counts in
        // milliseconds.
        assertTrue(bar.getProgress() >= progress + 2000);
        assertFalse(time.equals(s.text(R.id.time_current)));
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.pause).getVisibility());

        // Paused, the time blinks; playing again, it stays shown.
        s.click(R.id.pause);
        assertEquals(PlayerState.Paused, s.audio.getState());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.play).getVisibility());
        // The test does not fix which visibility comes first; it only requires that two
        // half-second steps leave the time view in different states while paused.
        s.play(500);
        int shown = s.activity.timeCurrentView.getVisibility();
        s.play(500);
        assertNotEquals(shown, s.activity.timeCurrentView.getVisibility());
        s.activity.findViewById(R.id.play).performClick();
        // Each of three 500 ms steps after resuming finds the time visible, so the blinking has
        // stopped.
        for (int i = 0; i < 3; i++) {
            s.play(500);
            assertEquals(View.VISIBLE, s.activity.timeCurrentView.getVisibility());
        }
        assertEquals(PlayerState.Playing, s.audio.getState());

        s.activity.findViewById(R.id.next).performClick();
        // Lets posted work finish before the playlist index is read.
        s.run();
        assertEquals(2, s.audio.getPlaylist().getCurrentIndex());
        // Starting from index 2, two prev clicks reach index 0, which is Tone C5.
        s.activity.findViewById(R.id.prev).performClick();
        s.activity.findViewById(R.id.prev).performClick();
        s.play(1000);
        assertEquals(0, s.audio.getPlaylist().getCurrentIndex());
        assertTrue(s.text(R.id.track_title).contains("Tone C5"));

        // Calls the listener directly with fromUser true, as a drag to 7000 ms would; the player
        // moves there and the time reads 0:07 (m:ss).
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        s.run();
        assertEquals(7000, s.audio.getPosition());
        assertEquals("0:07", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetShownAndKept() throws Exception {
        Screen<Audio74201> s = open();
        assertEquals(R.drawable.ic_indicator_shuffle_off, s.drawable(R.id.indicator_shuffle));
        s.activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on", toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        // The first repeat click from the starting state selects repeat-one, and the toast says
        // so.
        s.activity.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_indicator_repeat_one, s.drawable(R.id.indicator_repeat));

        // Choosing a menu item sets repeat to all tracks directly, without stepping through the
        // click cycle.
        s.select(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, s.drawable(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, s.audio.getRepeatMode());
        s.select(R.id.shuffle_mode_off);
        s.select(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, s.activity.playlist.getPlaylistMode());

        // The first activity is fully torn down, so the modes the second screen shows must come
        // from what outlived that instance.
        s.controller.pause().stop().destroy();
        Screen<Audio74201> again = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, again.drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, again.drawable(R.id.indicator_repeat));
        assertEquals(PlaylistMode.SHUFFLE, again.activity.playlist.getPlaylistMode());
        // menu() is called first so that the menu field is filled before the next line reads it.
        assertTrue(again.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(again.menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** The content holds no remote list: the screen builds its playlist itself, and keeps no file. */
    @Test
    public void withoutARemoteListThereIsNoRefreshAndNothingToSave() throws Exception {
        Screen<Audio74201> s = open();
        assertNull(s.menu().findItem(R.id.refresh));
        s.controller.pause().stop();
        // Stopping the screen starts no service and writes no playlist file.
        assertNull(s.host.peekNextStartedService());
        assertFalse(s.app.getFileStreamPath("Audio74201_playlist.json").exists());
        // Left again before the services it binds have connected.
        s.controller.restart().stop();
        assertTrue(s.host.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theContextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        Screen<Audio74201> s = open();
        AlertDialog info = (AlertDialog) s.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Tone C5", text(info, R.id.title_text));
        assertEquals("A plain 523 Hz tone, two seconds", text(info, R.id.description_text));

        // A GSM phone type makes the ringtone group available; groups 1 to 3 each return a
        // non-null result for row 1.
        s.phone(TelephonyManager.PHONE_TYPE_GSM);
        for (int group = 1; group <= 3; group++) {
            assertNotNull(s.setSound(group, 1));
        }

        // Group 4 shares row 2, the remote track, so the share text carries its URL.
        s.contextItem(4, 2);
        Intent share = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://127.0.0.1:8765/tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anInvalidRowOrNoPlaylistIsReported() throws Exception {
        Screen<Audio74201> s = open();
        // Row 7 is past the three rows, so the screen reports that it could not get the track.
        s.contextItem(2, 7);
        assertEquals("Could not get the selected track", toast());
        s.controller.pause().stop().destroy();

        // While the manager is loading, the screen waits for its playlist.
        s.app.getSharedPreferences("com.selrofen.app.Audio74201.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Screen<Audio74201> waiting = open();
        waiting.contextItem(3, 0);
        assertEquals("There is no playlist", toast());
    }

    @Test
    public void theOptionsMenuSharesStopsAndShowsAbout() throws Exception {
        Screen<Audio74201> s = open();
        s.tap(0);
        s.play(1000);
        s.menu();
        Intent provided = s.sharedIntent();
        assertTrue(provided.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone C5"));
        s.select(R.id.share);
        assertEquals(provided.getStringExtra(Intent.EXTRA_TEXT),
                shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        s.select(R.id.stop);
        assertEquals(PlayerState.Stopped, s.audio.getState());
        s.select(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        // select returns true when the activity handles the item.
        assertTrue(s.select(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("About Selrofen Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void rotationKeepsTheDialogAndTheStatus() throws Exception {
        Screen<Audio74201> s = open();
        s.tap(0);
        s.play(1000);
        String status = s.text(R.id.track_title);
        // Group 6 opens the info dialog for row 1; after recreation it must still show Tone E5.
        s.contextItem(6, 1);
        s.controller.recreate();
        // recreate creates a new activity instance, so s.activity is updated; otherwise the checks
        // would read the destroyed one.
        s.activity = s.controller.get();
        s.run();
        assertEquals(status, s.text(R.id.track_title));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E5", text(info, R.id.title_text));
    }

    @Test
    public void trackInfoUnderWayAtRotationWhileTheListLoadsStillShows() throws Exception {
        Screen<Audio74201> s = open();
        // A track info request made during rotation while the list is still loading must still end
        // in a dialog for row 0.
        assertEquals("Tone C5", text(s.trackInfoAcrossRotationWhileLoading(0), R.id.title_text));
    }
}
