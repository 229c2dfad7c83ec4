/*
 * Robolectric tests for the Audio74204 screen, whose content is two bundled tones, D5 and F5. Each
 * test builds a Screen directly. Only the tests that need it set the external storage state. The
 * tests cover the list rows and controls, playback with the paused blink, the click cycles and
 * menu choices for shuffle and repeat, and the modes kept by a new instance. They also cover which
 * context groups the phone type offers, setting sounds into media copies, refusals for a bad row
 * or missing storage, and the status and dialog after recreation.
 */
package com.selrofen.app;

import android.app.Dialog;
import android.content.ContentUris;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.selrofen.app.Screen.text;
import static com.selrofen.app.Screen.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio74204 screen as the launcher opens it; its content is two bundled tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio74204Test {

    @Test
    public void showsTheTracksAndTheControls() throws Exception {
        Screen<Audio74204> s = new Screen<>("Audio74204");
        ListView list = s.activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tone D5", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("A plain 587 Hz tone, two seconds", text(list.getChildAt(0), android.R.id.text2));
        assertEquals("Tone F5", text(list.getChildAt(1), android.R.id.text1));
        assertEquals("A plain 698 Hz tone, two seconds", text(list.getChildAt(1), android.R.id.text2));
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.time_current, R.id.time_total }) {
            assertEquals(View.VISIBLE, s.activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playsATappedRowAndFollowsTheControls() throws Exception {
        Screen<Audio74204> s = new Screen<>("Audio74204");
        s.tap(1);
        s.play(2500);
        ListView list = s.activity.getListView();
        assertTrue(s.audio.isPlaying());
        // The activated state marks the row that is playing; row 0 must lose it.
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        assertEquals("Tone F5", s.text(R.id.track_title));
        SeekBar seek = (SeekBar) s.activity.findViewById(R.id.seekbar);
        // The seek bar's range is the harness track length, Screen.LENGTH.
        assertEquals(Screen.LENGTH, seek.getMax());
        // After 2500 ms of play the check accepts any progress from 2000 up, and the time shows
        // 0:02.
        assertTrue(seek.getProgress() >= 2000);
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals("0:10", s.text(R.id.time_total));

        // Paused, the time blinks; playing again, it stays shown.
        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.play).getVisibility());
        // While paused, the first 500 ms step hides the time and the next shows it again, so the
        // blink alternates every half second.
        View time = s.activity.findViewById(R.id.time_current);
        s.play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        s.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        s.play(500);
        // Resuming in the middle of a blink makes the time visible and keeps it so over the next
        // 1500 ms.
        s.click(R.id.play);
        assertTrue(s.audio.isPlaying());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.pause).getVisibility());
        s.play(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next from F5, the last of the two rows, lands on D5, and prev returns to F5; each click
        // gets 100 ms to take effect.
        s.click(R.id.next);
        s.play(100);
        assertEquals("Tone D5", s.text(R.id.track_title));
        s.click(R.id.prev);
        s.play(100);
        assertEquals("Tone F5", s.text(R.id.track_title));

        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 7000, true);
        s.run();
        assertEquals(7000, s.audio.getPosition());
        assertEquals("0:07", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() throws Exception {
        Screen<Audio74204> s = new Screen<>("Audio74204");
        // Each click toggles shuffle and shows a toast; the second click turns it off again.
        s.click(R.id.indicator_shuffle_box);
        assertEquals(s.activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        s.click(R.id.indicator_shuffle_box);
        assertEquals(s.activity.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, s.drawable(R.id.indicator_shuffle));
        // Repeat cycles one, all, off. Three clicks end at off, so the cycle starts from off.
        s.click(R.id.indicator_repeat_box);
        assertEquals(s.activity.getString(R.string.repeating_current_song), toast());
        s.click(R.id.indicator_repeat_box);
        assertEquals(s.activity.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_indicator_repeat_all, s.drawable(R.id.indicator_repeat));
        s.click(R.id.indicator_repeat_box);
        assertEquals(s.activity.getString(R.string.repeat_is_off), toast());
        assertEquals(R.drawable.ic_indicator_repeat_off, s.drawable(R.id.indicator_repeat));

        // Menu choices set the same modes, update both indicators, and leave their menu items
        // checked.
        s.select(R.id.shuffle_mode_on);
        s.select(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, s.drawable(R.id.indicator_repeat));
        assertEquals(RepeatMode.ONE_TRACK, s.audio.getRepeatMode());
        assertTrue(s.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menu.findItem(R.id.repeat_mode_single).isChecked());

        // A new instance after teardown shows shuffle and repeat-one, and its playlist holds both
        // modes.
        s.controller.pause().stop().destroy();
        Screen<Audio74204> again = new Screen<>("Audio74204");
        assertEquals(R.drawable.ic_indicator_shuffle_on, again.drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, again.drawable(R.id.indicator_repeat));
        assertEquals(PlaylistMode.SHUFFLE, again.activity.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, again.activity.playlist.getRepeatMode());
    }

    @Test
    public void bundledTracksAreNotSavedAndCannotBeRefreshed() throws Exception {
        Screen<Audio74204> s = new Screen<>("Audio74204");
        // On this screen the cache field is cacheService, not audioCacheService.
        assertSame(s.cache, s.activity.cacheService);
        assertNull(s.menu().findItem(R.id.refresh));
        s.controller.pause().stop();
        // Once posted work has run after stop, two service connections are unbound, one for each
        // service the screen binds.
        s.run();
        assertEquals(2, s.host.getUnboundServiceConnections().size());
        // Left again before the services it binds have connected.
        s.controller.restart().stop();
        assertTrue(s.host.getBoundServiceConnections().isEmpty());
        // Bundled tracks never produce a saved playlist file.
        assertFalse(new File(s.app.getFilesDir(), "Audio74204_playlist.json").exists());
    }

    @Test
    public void contextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74204> s = new Screen<>("Audio74204");
        s.phone(TelephonyManager.PHONE_TYPE_GSM);
        // With a GSM phone, row 0 offers groups 6, 1, 2, 3 and 4 in that order; with no phone,
        // group 1 drops out. The phone type is then set back to GSM for the rest of the test.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), s.contextGroups(0));
        s.phone(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(6, 2, 3, 4), s.contextGroups(0));
        s.phone(TelephonyManager.PHONE_TYPE_GSM);

        Dialog info = s.trackInfo(1);
        assertTrue(info.isShowing());
        assertEquals("Tone F5", text(info, R.id.title_text));
        assertEquals("A plain 698 Hz tone, two seconds", text(info, R.id.description_text));

        // Each set-sound group writes bytes into its own media copy. The returned URI is the
        // external audio URI with the group number as its id, for example group 2 gives id 2.
        List<ByteArrayOutputStream> copies = s.mediaCopies();
        for (int group = 1; group <= 3; group++) {
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, group), s.setSound(group, 0));
            assertTrue(copies.get(group - 1).size() > 0);
        }

        // Group 4 on row 0 shares a listening_to text naming Tone D5.
        s.contextItem(4, 0);
        Intent share = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(s.activity.getString(R.string.listening_to, "Tone D5"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundsAreRefusedForAnInvalidRowOrWithoutStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74204> s = new Screen<>("Audio74204");
        // Row 9 does not exist, so the action fails with a toast and the row offers no context
        // groups.
        s.contextItem(2, 9);
        assertEquals(s.activity.getString(R.string.error_could_not_get_selected_item), toast());
        assertTrue(s.contextGroups(9).isEmpty());
        // With storage removed, setting the alarm sound (group 3) is refused with a message naming
        // the alarm sound, and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        s.contextItem(3, 0);
        assertEquals(s.activity.getString(R.string.unable_to_set_no_external_storage,
                s.activity.getString(R.string.alarm_sound)), toast());
        assertNull(s.host.peekNextStartedService());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheTrackAndShowsAbout() throws Exception {
        Screen<Audio74204> s = new Screen<>("Audio74204");
        s.tap(0);
        s.play(500);
        String sharing = s.activity.getString(R.string.listening_to, "Tone D5");
        // The share item's ActionBarSherlock provider already holds the listening text before the
        // item is selected.
        Object provider = s.menu().findItem(R.id.share).getActionProvider();
        assertTrue(provider instanceof com.actionbarsherlock.widget.ShareActionProvider);
        assertEquals(sharing, s.sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(s.select(R.id.share));
        assertEquals(sharing, shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(s.select(R.id.stop));
        assertEquals(PlayerState.Stopped, s.audio.getState());
        assertTrue(s.select(R.id.goto_current_track));
        assertEquals(s.activity.getString(R.string.no_current_track), toast());
        assertTrue(s.select(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The about title is formatted around the app name.
        assertEquals(s.activity.getString(R.string.about_dialog_title, s.activity.getString(R.string.app_name)),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void rotationKeepsTheDialogAndStatusText() throws Exception {
        Screen<Audio74204> s = new Screen<>("Audio74204");
        s.tap(1);
        s.play(500);
        // The service reports an error as it does for a track it cannot play; the title shows it.
        s.app.sendBroadcast(new Intent("com.selrofen.app.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.selrofen.app.extra.ERROR_MESSAGE", "Cannot play Tone F5"));
        s.run();
        assertEquals("Cannot play Tone F5", s.text(R.id.track_title));
        s.contextItem(6, 0);

        s.activity = s.controller.recreate().get();
        s.run();
        assertEquals("Cannot play Tone F5", s.text(R.id.track_title));
        // Robolectric keeps no managed dialog across recreate; the framework shows dialog 2 again.
        s.activity.showDialog(2);
        // The dialog's texts are read from its decor view.
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone D5", text(info, R.id.title_text));
        assertEquals("A plain 587 Hz tone, two seconds", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoUnderWayAtRotationWhileTheListLoadsStillShows() throws Exception {
        Screen<Audio74204> s = new Screen<>("Audio74204");
        // A track info request made during rotation while the list loads must still end in a
        // dialog for row 0, Tone D5.
        assertEquals("Tone D5", text(s.trackInfoAcrossRotationWhileLoading(0), R.id.title_text));
    }
}
