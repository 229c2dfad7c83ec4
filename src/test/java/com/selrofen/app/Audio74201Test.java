package com.selrofen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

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

    private Screen<Audio74201> open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new Screen<Audio74201>("Audio74201");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The intent the share provider hands to its (package-private) ActionBarSherlock model. */
    private static Intent providedIntent(Context context) throws Exception {
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, context, "share_history.xml");
        Method intent = model.getClass().getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(model);
    }

    private static int icon(Audio74201 activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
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
        assertSame(s.cache, s.activity.audioCacheService);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
        Screen<Audio74201> s = open();
        s.tap(1);
        s.play(2000);
        assertEquals(PlayerState.Playing, s.audio.getState());
        assertEquals(1, s.activity.playlist.getCurrentIndex());
        assertEquals(s.audio.getNowPlayingText(), text(s.activity, R.id.track_title));
        assertTrue(text(s.activity, R.id.track_title).contains("Tone E5"));
        SeekBar bar = (SeekBar) s.activity.findViewById(R.id.seekbar);
        int progress = bar.getProgress();
        String time = text(s.activity, R.id.time_current);
        assertEquals("0:10", text(s.activity, R.id.time_total));
        s.play(2000);
        assertTrue(bar.getProgress() >= progress + 2000);
        assertFalse(time.equals(text(s.activity, R.id.time_current)));
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.pause).getVisibility());

        // Paused, the time blinks; playing again, it stays shown.
        s.activity.findViewById(R.id.pause).performClick();
        s.run();
        assertEquals(PlayerState.Paused, s.audio.getState());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.play).getVisibility());
        s.play(500);
        int shown = s.activity.timeCurrentView.getVisibility();
        s.play(500);
        assertNotEquals(shown, s.activity.timeCurrentView.getVisibility());
        s.activity.findViewById(R.id.play).performClick();
        for (int i = 0; i < 3; i++) {
            s.play(500);
            assertEquals(View.VISIBLE, s.activity.timeCurrentView.getVisibility());
        }
        assertEquals(PlayerState.Playing, s.audio.getState());

        s.activity.findViewById(R.id.next).performClick();
        s.run();
        assertEquals(2, s.audio.getPlaylist().getCurrentIndex());
        s.activity.findViewById(R.id.prev).performClick();
        s.activity.findViewById(R.id.prev).performClick();
        s.play(1000);
        assertEquals(0, s.audio.getPlaylist().getCurrentIndex());
        assertTrue(text(s.activity, R.id.track_title).contains("Tone C5"));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        s.run();
        assertEquals(7000, s.audio.getPosition());
        assertEquals("0:07", text(s.activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetShownAndKept() throws Exception {
        Screen<Audio74201> s = open();
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(s.activity, R.id.indicator_shuffle));
        s.activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(s.activity, R.id.indicator_shuffle));
        s.activity.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(s.activity, R.id.indicator_repeat));

        s.select(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(s.activity, R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, s.audio.getRepeatMode());
        s.select(R.id.shuffle_mode_off);
        s.select(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, s.activity.playlist.getPlaylistMode());

        s.controller.pause().stop().destroy();
        Screen<Audio74201> again = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(again.activity, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(again.activity, R.id.indicator_repeat));
        assertEquals(PlaylistMode.SHUFFLE, again.activity.playlist.getPlaylistMode());
        assertTrue(again.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(again.menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** The content holds no remote list: the screen builds its playlist itself, and keeps no file. */
    @Test
    public void withoutARemoteListThereIsNoRefreshAndNothingToSave() throws Exception {
        Screen<Audio74201> s = open();
        assertNull(s.menu().findItem(R.id.refresh));
        s.controller.pause().stop();
        assertNull(s.host.peekNextStartedService());
        assertFalse(s.app.getFileStreamPath("Audio74201_playlist.json").exists());
    }

    @Test
    public void theContextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        Screen<Audio74201> s = open();
        s.contextItem(6, 0);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone C5", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A plain 523 Hz tone, two seconds", text(info.getWindow().getDecorView(), R.id.description_text));

        shadowOf((TelephonyManager) s.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group++) {
            s.contextItem(group, 1);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, types[group - 1]));
        }

        s.contextItem(4, 2);
        Intent share = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://127.0.0.1:8765/tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anInvalidRowOrNoPlaylistIsReported() throws Exception {
        Screen<Audio74201> s = open();
        s.contextItem(2, 7);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        s.controller.pause().stop().destroy();

        // While the manager is loading, the screen waits for its playlist.
        s.app.getSharedPreferences("com.selrofen.app.Audio74201.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Screen<Audio74201> waiting = open();
        waiting.contextItem(3, 0);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOptionsMenuSharesStopsAndShowsAbout() throws Exception {
        Screen<Audio74201> s = open();
        s.tap(0);
        s.play(1000);
        s.menu();
        Intent provided = providedIntent(s.activity);
        assertTrue(provided.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone C5"));
        s.select(R.id.share);
        assertEquals(provided.getStringExtra(Intent.EXTRA_TEXT),
                shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        s.select(R.id.stop);
        assertEquals(PlayerState.Stopped, s.audio.getState());
        s.select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertTrue(s.select(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("About Selrofen Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void rotationKeepsTheDialogAndTheStatus() throws Exception {
        Screen<Audio74201> s = open();
        s.tap(0);
        s.play(1000);
        String status = text(s.activity, R.id.track_title);
        s.contextItem(6, 1);
        s.controller.recreate();
        s.activity = s.controller.get();
        s.run();
        assertEquals(status, text(s.activity, R.id.track_title));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E5", text(info.getWindow().getDecorView(), R.id.title_text));
    }
}
