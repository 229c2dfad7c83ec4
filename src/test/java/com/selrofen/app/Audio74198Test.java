/*
 * Robolectric tests for the Audio74198 screen, which holds two bundled tones and no served list.
 * They check the rows and controls, playback driven by taps, buttons and the seek bar, and shuffle
 * and repeat modes kept across a new activity. They also check that the list is built without
 * starting the PlaylistManager service and is never saved, plus the context menu's info, share and
 * set-sound items, the options menu, and state kept across rotation.
 */
package com.selrofen.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.selrofen.app.Screen.text;
import static com.selrofen.app.Screen.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test opens its own Screen, and no server is needed because nothing here is fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74198Test {

    @Test
    public void listsTheTracksAndTheControls() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        ListView list = screen.activity.getListView();
        // Two bundled rows only: Tone D4 and Tone F#4.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tone D4", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("A plain 294 Hz tone, two seconds", text(list.getChildAt(0), android.R.id.text2));
        assertEquals("Tone F#4", text(list.getChildAt(1), android.R.id.text1));
        // This screen's check covers the clickable shuffle and repeat boxes rather than their
        // indicator images.
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box }) {
            assertEquals(View.VISIBLE, screen.activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        Audio74198 a = screen.activity;
        screen.tap(1);
        // Tapping row 1 plays at once: the state is Playing before any play() call.
        assertEquals(PlayerState.Playing, screen.audio.getState());
        assertEquals("Tone F#4", screen.text(R.id.track_title));
        assertTrue(a.getListView().getChildAt(1).isActivated());
        screen.play(2500);
        // The int arguments widen to the double overload, so the progress may be anywhere within
        // 100 of 2000.
        assertEquals(2000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress(), 100);
        assertEquals("0:02", screen.text(R.id.time_current));
        screen.click(R.id.pause);
        assertEquals(PlayerState.Paused, screen.audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertEquals(PlayerState.Playing, screen.audio.getState());
        // With two rows, prev from Tone F#4 reaches Tone D4 and next returns. No play() step is
        // needed before reading the title here.
        screen.click(R.id.prev);
        assertEquals("Tone D4", screen.text(R.id.track_title));
        screen.click(R.id.next);
        assertEquals("Tone F#4", screen.text(R.id.track_title));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        screen.run();
        // The seek lands within 100 of 6000, and the label shows whole seconds.
        assertEquals(6000, screen.audio.getPosition(), 100);
        assertEquals("0:06", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKept() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, screen.drawable(R.id.indicator_shuffle));
        // One press of the repeat box selects the current song. The menu then switches to all
        // songs, and that is what the next screen finds.
        screen.click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_indicator_repeat_one, screen.drawable(R.id.indicator_repeat));
        screen.select(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, screen.drawable(R.id.indicator_repeat));
        screen.controller.pause().stop().destroy();

        Screen<Audio74198> again = new Screen<>("Audio74198");
        assertEquals(R.drawable.ic_indicator_shuffle_on, again.drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, again.drawable(R.id.indicator_repeat));
        // The restored modes also show as checked items in the options menu.
        Menu menu = again.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.select(R.id.shuffle_mode_off);
        // Turning shuffle off from the menu sets the playlist back to SEQUENTIAL.
        assertEquals(PlaylistMode.SEQUENTIAL, again.activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, again.drawable(R.id.indicator_shuffle));
    }

    @Test
    public void aListThatDoesNotExpandIsBuiltFromTheScreensTracksWithoutTheManager() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        // A list that never expands offers no Refresh item.
        assertNull(screen.menu().findItem(R.id.refresh));
        screen.controller.pause().stop();
        Intent started;
        // getNextStartedService takes each started intent off the queue, so the loop checks every
        // service started and ends when none is left.
        while ((started = screen.host.getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        // Stopping writes no saved list for this screen.
        assertFalse(new File(screen.app.getFilesDir(), "Audio74198_playlist.json").exists());
        // Left again before the services it binds have connected.
        screen.controller.restart().stop();
        assertTrue(screen.host.getBoundServiceConnections().isEmpty());
        screen.controller.destroy();
        // After destroy, a new screen still builds both bundled rows.
        assertEquals(2, new Screen<Audio74198>("Audio74198").activity.getListAdapter().getCount());
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        Dialog info = screen.trackInfo(1);
        assertTrue(info.isShowing());
        assertEquals("Tone F#4", text(info, R.id.title_text));
        assertEquals("A plain 370 Hz tone, two seconds", text(info, R.id.description_text));
        // Row 1 has no artist, so the artist line is GONE rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Group 4 on row 0 shares a text naming Tone D4.
        screen.contextItem(4, 0);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuSetsEachDefaultSound() throws Exception {
        // Mounted storage and a GSM phone are both needed before each of groups 1 to 3 can set a
        // default sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.phone(TelephonyManager.PHONE_TYPE_GSM);
        // Robolectric's media store file descriptors need an --add-opens to close; the copies are
        // caught in memory instead.
        screen.mediaCopies();
        // Each of groups 1 to 3 on row 0 must return a non-null URI for the new sound.
        for (int group = 1; group <= 3; group++) {
            assertNotNull(screen.setSound(group, 0));
        }
    }

    @Test
    public void optionsMenuSharesStopsFindsTheTrackAndShowsAbout() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.tap(0);
        // The menu is read right after the tap, with no play() step, and it already shares Tone
        // D4.
        assertTrue(screen.menu().findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
        assertEquals("Listening to Tone D4", screen.sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        screen.select(R.id.share);
        assertEquals("Listening to Tone D4", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stop leaves the player Stopped, and the current-track item then toasts that none is
        // playing.
        screen.select(R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audio.getState());
        screen.select(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        screen.select(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The about dialog here is an AlertDialog, and its title reads as the literal text.
        assertEquals("About Selrofen Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void rotationKeepsTheDialogAndTheStatus() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.tap(0);
        // Row 0 plays while group 6 opens the info dialog for row 1.
        screen.contextItem(6, 1);
        screen.controller.recreate();
        screen.run();
        // After recreate, the controller holds the new activity, which keeps the playing title and
        // both rows.
        Audio74198 a = screen.controller.get();
        assertEquals("Tone D4", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(2, a.getListAdapter().getCount());
        // Android shows again the managed dialog that was up; Robolectric leaves that to the test.
        a.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // The shown dialog belongs to the new activity and describes row 1.
        assertEquals(a, info.getOwnerActivity());
        assertEquals("Tone F#4", text(info, R.id.title_text));
        assertEquals("A plain 370 Hz tone, two seconds", text(info, R.id.description_text));
    }

    @Test
    public void aRingtoneNeedsAValidRowAndAPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        // Row 5 does not exist, so group 1 toasts before any phone check. With PHONE_TYPE_NONE, a
        // valid row toasts about the missing phone.
        screen.contextItem(1, 5);
        assertEquals("Could not get the selected track", toast());
        screen.phone(TelephonyManager.PHONE_TYPE_NONE);
        screen.contextItem(1, 0);
        assertEquals("A ringtone can't be set on a device without a phone", toast());
        // Neither refusal sets a default ringtone.
        assertNull(screen.defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void trackInfoUnderWayAtRotationWhileTheListLoadsStillShows() throws Exception {
        // Track info requested across a rotation during loading still shows row 0's title.
        Screen<Audio74198> s = new Screen<>("Audio74198");
        assertEquals("Tone D4", text(s.trackInfoAcrossRotationWhileLoading(0), R.id.title_text));
    }
}
