/*
 * Robolectric tests for the Audio74199 screen, which has two bundled tones. Each test opens one
 * shared Screen after mounting storage and setting a GSM phone. They cover rows and controls,
 * playback including the time label blinking while paused, and modes kept across a new activity.
 * They also check that the list is neither saved nor refreshed, the context and options menus, an
 * error status and dialog kept across rotation, and that the cache service is bound only while
 * started.
 */
package com.selrofen.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.selrofen.app.Screen.text;
import static com.selrofen.app.Screen.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Expected texts are read from string resources here, so the checks follow the resource values
 * instead of fixed English text.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74199Test {

    /**
     * The shared screen is reassigned when a test needs a fresh activity.
     */
    private Screen<Audio74199> s;

    /**
     * Storage and phone type are set before the Screen is built, so every test starts with both
     * already in place.
     */
    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone type is set on the application's TelephonyManager shadow, which is where the
        // screen reads it.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        s = new Screen<>("Audio74199");
    }

    @Test
    public void listShowsTheTracksAndTheControls() {
        ListView list = s.activity.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Tone F4", text(list.getChildAt(0), android.R.id.text1));
        // Row 1's description names 440 Hz.
        assertEquals("A plain 440 Hz tone, two seconds", text(list.getChildAt(1), android.R.id.text2));
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.seekbar).getVisibility());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
        s.tap(0);
        s.play(2500);
        assertEquals(PlayerState.Playing, s.audio.getState());
        ListView list = s.activity.getListView();
        // A view freshly built by the adapter is already activated, so the adapter itself applies
        // the playing state.
        assertTrue(list.getAdapter().getView(0, null, list).isActivated());
        assertEquals("Tone F4", s.text(R.id.track_title));
        assertTrue(((SeekBar) s.activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", s.text(R.id.time_current));

        s.click(R.id.pause);
        assertEquals(PlayerState.Paused, s.audio.getState());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.play).getVisibility());
        // Half a second into the pause the time label is INVISIBLE. Resuming play makes it VISIBLE
        // again.
        s.play(500);
        // The time blinks while paused.
        assertEquals(View.INVISIBLE, s.activity.findViewById(R.id.time_current).getVisibility());
        s.click(R.id.play);
        assertEquals(PlayerState.Playing, s.audio.getState());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.time_current).getVisibility());

        // play(100) runs after next and prev before each title is read.
        s.click(R.id.next);
        s.play(100);
        assertEquals("Tone A4", s.text(R.id.track_title));
        s.click(R.id.prev);
        s.play(100);
        assertEquals("Tone F4", s.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) s.activity.findViewById(R.id.seekbar);
        // The seek is reported as from the user, and after run() the position must lie within 100
        // of 6000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        s.run();
        assertEquals(6000, s.audio.getPosition(), 100);
        assertEquals("0:06", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKept() throws Exception {
        s.click(R.id.indicator_shuffle_box);
        assertEquals(s.activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        s.click(R.id.indicator_repeat_box);
        assertEquals(s.activity.getString(R.string.repeating_current_song), toast());
        // One press of the repeat box sets the player to ONE_TRACK.
        assertEquals(RepeatMode.ONE_TRACK, s.audio.getRepeatMode());
        // Repeat all and shuffle off come from the menu, and shuffle is then set on again. That
        // last state is what the next screen must show.
        s.select(R.id.repeat_mode_all);
        s.select(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ALL_TRACKS, s.audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, s.drawable(R.id.indicator_shuffle));
        s.select(R.id.shuffle_mode_on);

        s.controller.pause().stop().destroy();
        // s now points at a screen made after full destruction, so the modes are read back from
        // storage.
        s = new Screen<>("Audio74199");
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, s.drawable(R.id.indicator_repeat));
        assertTrue(s.menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void aListOfBundledTracksIsBuiltFromItsArraysAndNeitherSavedNorRefreshed() throws Exception {
        // Bundled tracks give no Refresh item, and stopping writes no file.
        assertNull(s.menu().findItem(R.id.refresh));
        s.controller.pause().stop();
        s.run();
        assertFalse(new File(s.app.getFilesDir(), "Audio74199_playlist.json").exists());
    }

    @Test
    public void contextMenuShowsTrackInfoSetsTheSoundsAndShares() throws Exception {
        Dialog info = s.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Tone F4", text(info, R.id.title_text));
        assertEquals("A plain 349 Hz tone, two seconds", text(info, R.id.description_text));

        // Groups 1 to 3 on row 1 each return a non-null URI for the new sound.
        for (int group = 1; group <= 3; group++) {
            assertNotNull(s.setSound(group, 1));
        }

        s.contextItem(4, 1);
        Intent send = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is listening_to filled in with row 1's title.
        assertEquals(s.activity.getString(R.string.listening_to, "Tone A4"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anInvalidRowIsRefused() throws Exception {
        // Row 5 is invalid, so group 2 toasts and no default notification sound is set.
        s.contextItem(2, 5);
        assertEquals(s.activity.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(s.defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheTrackAndShowsAbout() throws Exception {
        s.tap(1);
        s.play(1000);
        // Row 1 has played for a second, so the provider's intent names Tone A4.
        ShareActionProvider provider = (ShareActionProvider) s.menu().findItem(R.id.share).getActionProvider();
        String expected = s.activity.getString(R.string.listening_to, "Tone A4");
        assertNotNull(provider);
        assertEquals(expected, s.sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        s.select(R.id.share);
        assertEquals(expected, shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        s.select(R.id.stop);
        assertEquals(PlayerState.Stopped, s.audio.getState());
        s.select(R.id.goto_current_track);
        assertEquals(s.activity.getString(R.string.no_current_track), toast());
        // The about title is read from the latest AlertDialog.
        s.select(R.id.about);
        assertEquals(s.activity.getString(R.string.about_dialog_title, s.activity.getString(R.string.app_name)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void rotationKeepsTheStatusTextAndTheTrackInfoDialog() throws Exception {
        s.tap(0);
        s.play(1000);
        // Group 6 on row 1 opens the info dialog while row 0 plays.
        s.contextItem(6, 1);
        // The player reports an error: the title shows it in place of the track.
        s.audio.onError(null, 1, 0);
        s.run();
        String status = s.text(R.id.track_title);
        assertTrue(status.startsWith("Cannot play"));
        // The controller's new activity replaces s.activity before the title and dialog are read
        // again.
        s.controller.recreate();
        s.activity = s.controller.get();
        s.run();
        assertEquals(status, s.text(R.id.track_title));
        // No showDialog call is made here: the latest dialog is showing and still names row 1.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A4", text(info, R.id.title_text));
    }

    @Test
    public void theCacheServiceIsBoundWhileTheScreenIsStarted() {
        assertSame(s.cache, s.activity.cacheService);
        // While started, the screen holds two bound connections, one of which gives it the cache
        // service.
        assertEquals(2, s.host.getBoundServiceConnections().size());
        s.controller.pause().stop();
        // Stopping unbinds both connections.
        assertTrue(s.host.getBoundServiceConnections().isEmpty());
        // Left again before the services it binds have connected.
        s.controller.restart().stop();
        assertTrue(s.host.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void trackInfoUnderWayAtRotationWhileTheListLoadsStillShows() throws Exception {
        // Track info requested across a rotation during loading still shows row 0's title.
        assertEquals("Tone F4", text(s.trackInfoAcrossRotationWhileLoading(0), R.id.title_text));
    }
}
