/*
 * Robolectric tests for the Audio74200 screen. They cover rows and controls, playback with the
 * paused time label blinking, and modes kept across a new activity. They also cover saving only
 * when asked and loading through the private loadPlaylist, a manager status of LOADING leaving no
 * playlist, the context and options menus, and, in landscape, the status text, scroll offset and
 * info dialog kept across rotation.
 */
package com.selrofen.app;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static com.selrofen.app.Screen.text;
import static com.selrofen.app.Screen.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio74200 screen as the launcher opens it: two bundled tracks, so its list is built at once
 * and never expanded.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74200Test {

    @Test
    public void showsTheTracksAndTheControls() throws Exception {
        // Both rows show a title and a description naming its frequency.
        Screen<Audio74200> s = new Screen<>("Audio74200");
        ListView list = s.activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tone G4", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("A plain 392 Hz tone, two seconds", text(list.getChildAt(0), android.R.id.text2));
        assertEquals("Tone B4", text(list.getChildAt(1), android.R.id.text1));
        assertEquals("A plain 494 Hz tone, two seconds", text(list.getChildAt(1), android.R.id.text2));
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.time_current }) {
            assertEquals(View.VISIBLE, s.activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playsATappedRowAndFollowsTheControls() throws Exception {
        Screen<Audio74200> s = new Screen<>("Audio74200");
        s.tap(0);
        // After play(2500), the progress is at least 2000, the label reads 0:02, and the total
        // reads 0:10.
        s.play(2500);
        ListView list = s.activity.getListView();
        assertTrue(s.audio.isPlaying());
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(1).isActivated());
        assertEquals("Tone G4", s.text(R.id.track_title));
        SeekBar seek = (SeekBar) s.activity.findViewById(R.id.seekbar);
        assertEquals(Screen.LENGTH, seek.getMax());
        assertTrue(seek.getProgress() >= 2000);
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals("0:10", s.text(R.id.time_total));

        // While paused the time blinks; playing shows it again.
        View time = s.activity.findViewById(R.id.time_current);
        s.click(R.id.pause);
        // 600 after pausing, the label is hidden. 600 after resuming, it is visible again.
        s.play(600);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, time.getVisibility());
        s.activity.findViewById(R.id.play).performClick();
        s.play(600);
        assertTrue(s.audio.isPlaying());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());

        s.activity.findViewById(R.id.next).performClick();
        s.play(100);
        assertEquals("Tone B4", s.text(R.id.track_title));
        // Next moves the activated state to row 1 as well as changing the title.
        assertTrue(list.getChildAt(1).isActivated());
        s.activity.findViewById(R.id.prev).performClick();
        s.play(100);
        assertEquals("Tone G4", s.text(R.id.track_title));

        // The seek is reported as from the user, and after run() the position must be exactly
        // 7000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 7000, true);
        s.run();
        assertEquals(7000, s.audio.getPosition());
        assertEquals("0:07", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() throws Exception {
        Screen<Audio74200> s = new Screen<>("Audio74200");
        s.activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on", toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        View repeat = s.activity.findViewById(R.id.indicator_repeat_box);
        repeat.performClick();
        assertEquals("Repeating the current song", toast());
        repeat.performClick();
        assertEquals("Repeating all songs", toast());
        assertEquals(R.drawable.ic_indicator_repeat_all, s.drawable(R.id.indicator_repeat));
        // The third press of the repeat box brings it back to off.
        repeat.performClick();
        assertEquals("Repeat is off", toast());

        // With row 0 tapped, the menu choices reach the player: repeat becomes ONE_TRACK and the
        // playlist mode becomes SEQUENTIAL.
        s.tap(0);
        s.select(R.id.shuffle_mode_off);
        s.select(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_indicator_shuffle_off, s.drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, s.drawable(R.id.indicator_repeat));
        assertEquals(RepeatMode.ONE_TRACK, s.audio.getRepeatMode());
        assertEquals(PlaylistMode.SEQUENTIAL, s.audio.getPlaylistMode());
        assertTrue(s.menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(s.menu.findItem(R.id.repeat_mode_single).isChecked());

        // A fresh screen after destroy restores single repeat with shuffle off.
        s.controller.pause().stop().destroy();
        Screen<Audio74200> again = new Screen<>("Audio74200");
        assertEquals(R.drawable.ic_indicator_repeat_one, again.drawable(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_indicator_shuffle_off, again.drawable(R.id.indicator_shuffle));
        assertEquals(RepeatMode.ONE_TRACK, again.activity.playlist.getRepeatMode());
    }

    @Test
    public void bundledTracksAreNotSavedOnStopAndTheManagerSavesAndLoadsTheList() throws Exception {
        Screen<Audio74200> s = new Screen<>("Audio74200");
        File saved = new File(s.app.getFilesDir(), "Audio74200_playlist.json");
        // Nothing in this content expands: no Refresh, and stopping saves nothing.
        assertNull(s.menu().findItem(R.id.refresh));
        s.controller.pause().stop();
        s.run();
        // Stopping writes no file for this screen.
        assertFalse(saved.exists());
        // Left again before the services it binds have connected.
        s.controller.restart().stop();
        // Restarting and stopping again leaves no connection bound.
        assertTrue(s.host.getBoundServiceConnections().isEmpty());

        Screen<Audio74200> again = new Screen<>("Audio74200");
        // An explicit savePlaylist writes the file, and run() lets the write finish.
        again.activity.playlist.setCurrentIndex(1);
        again.activity.savePlaylist();
        again.run();
        assertTrue(saved.exists());
        Screen<Audio74200> third = new Screen<>("Audio74200");
        // A newly opened screen starts at index -1, so opening does not read the saved file.
        assertEquals(-1, third.activity.playlist.getCurrentIndex());
        // loadPlaylist is private and takes a long, so reflection makes it callable and passes 0L.
        Method load = Audio74200.class.getDeclaredMethod("loadPlaylist", long.class);
        load.setAccessible(true);
        load.invoke(third.activity, 0L);
        third.run();
        // After loading and run(), index 1 is restored and row 1 is activated.
        assertEquals(1, third.activity.playlist.getCurrentIndex());
        assertTrue(third.activity.getListView().getChildAt(1).isActivated());
    }

    @Test
    public void contextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74200> s = new Screen<>("Audio74200");
        s.phone(TelephonyManager.PHONE_TYPE_GSM);
        // With a GSM phone, row 0 offers groups 6, 1, 2, 3 and 4. Without a phone group 1 is left
        // out, and choosing it anyway toasts.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), s.contextGroups(0));
        s.phone(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(6, 2, 3, 4), s.contextGroups(0));
        s.contextItem(1, 0);
        assertEquals("A ringtone can't be set on a device without a phone", toast());
        s.phone(TelephonyManager.PHONE_TYPE_GSM);

        Dialog info = s.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Tone G4", text(info, R.id.title_text));
        assertEquals("A plain 392 Hz tone, two seconds", text(info, R.id.description_text));

        // setSound(group, 1) returns the external media URI with the group number as its id and
        // fills copies[group - 1]. For example, group 3 gives id 3 and fills copies[2].
        List<ByteArrayOutputStream> copies = s.mediaCopies();
        for (int group = 1; group <= 3; group++) {
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, group), s.setSound(group, 1));
            assertTrue(copies.get(group - 1).size() > 0);
        }

        // Group 4 on row 1 shares a text naming Tone B4.
        s.contextItem(4, 1);
        Intent share = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anInvalidRowGetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74200> s = new Screen<>("Audio74200");
        // Row 9 does not exist: it has no groups, group 2 toasts, and group 4 starts neither an
        // activity nor a service.
        assertTrue(s.contextGroups(9).isEmpty());
        s.contextItem(2, 9);
        assertEquals("Could not get the selected track", toast());
        s.contextItem(4, 9);
        assertNull(shadowOf(s.activity).getNextStartedActivity());
        assertNull(s.host.peekNextStartedService());
    }

    @Test
    public void openedWhileItsManagerIsBusyThereIsNoPlaylistYet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The manager's preferences say LOADING before the screen opens, and commit writes them
        // before it returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.selrofen.app.Audio74200.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        Screen<Audio74200> s = new Screen<>("Audio74200");
        // The screen then has no playlist, and both next and group 3 toast instead of acting.
        assertNull(s.activity.playlist);
        s.activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", toast());
        s.contextItem(3, 0);
        assertEquals("There is no playlist", toast());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheTrackAndShowsAbout() throws Exception {
        Screen<Audio74200> s = new Screen<>("Audio74200");
        // Row 1 has played for 500 before the menu is built, so the provider's intent names Tone
        // B4.
        s.tap(1);
        s.play(500);
        Object provider = s.menu().findItem(R.id.share).getActionProvider();
        assertTrue(provider instanceof com.actionbarsherlock.widget.ShareActionProvider);
        assertEquals("Listening to Tone B4", s.sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(s.select(R.id.share));
        assertEquals("Listening to Tone B4",
                shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Stop leaves the player Stopped, and the current-track item then toasts that none is
        // playing.
        assertTrue(s.select(R.id.stop));
        assertEquals(PlayerState.Stopped, s.audio.getState());
        assertTrue(s.select(R.id.goto_current_track));
        assertEquals("No track is playing", toast());
        assertTrue(s.select(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.activity.getString(R.string.about_dialog_title, s.activity.getString(R.string.app_name)),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    /** On a landscape screen the two rows overflow the list, so it has a scroll position to keep. */
    @Test
    @Config(qualifiers = "land")
    public void rotationKeepsListPositionDialogAndStatusText() throws Exception {
        // A lambda can only capture effectively final locals, so a one-slot array carries the
        // created shadow out of the create listener.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        Screen<Audio74200> s = new Screen<>("Audio74200");
        s.tap(0);
        s.play(500);
        // The error goes through the player's own error listener, and the status text then names
        // the failed track.
        player[0].invokeErrorListener(1, 0);
        s.run();
        String status = s.text(R.id.track_title);
        assertTrue(status, status.startsWith("Cannot play Tone G4"));
        s.activity.getListView().setSelection(1);
        s.run();
        // Selecting row 1 leaves row 0 partly scrolled off, so its top is negative.
        int top = s.activity.getListView().getChildAt(0).getTop();
        assertTrue(top < 0);
        s.contextItem(6, 1);

        s.activity = s.controller.recreate().get();
        s.run();
        assertEquals(status, s.text(R.id.track_title));
        assertEquals(0, s.activity.getListView().getFirstVisiblePosition());
        // The first visible row and its exact pixel offset both come back after recreate.
        assertEquals(top, s.activity.getListView().getChildAt(0).getTop());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info dialog opened for row 1 is showing in the new activity without a showDialog
        // call.
        assertEquals("Tone B4", text(info, R.id.title_text));
    }

    @Test
    public void trackInfoUnderWayAtRotationWhileTheListLoadsStillShows() throws Exception {
        Screen<Audio74200> s = new Screen<>("Audio74200");
        // Track info requested across a rotation during loading still shows row 0's title.
        assertEquals("Tone G4", text(s.trackInfoAcrossRotationWhileLoading(0), R.id.title_text));
    }
}
