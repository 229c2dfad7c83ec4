package com.selrofen.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio74198Test {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Audio74198 screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static int drawn(Audio74198 screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Screen<Audio74198> screen, int id) throws Exception {
        screen.activity.findViewById(id).performClick();
        screen.run();
    }

    @Test
    public void listsTheTracksAndTheControls() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        ListView list = screen.activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tone D4", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("A plain 294 Hz tone, two seconds", text(list.getChildAt(0), android.R.id.text2));
        assertEquals("Tone F#4", text(list.getChildAt(1), android.R.id.text1));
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
        assertEquals(PlayerState.Playing, screen.audio.getState());
        assertEquals("Tone F#4", text(a, R.id.track_title));
        assertTrue(a.getListView().getChildAt(1).isActivated());
        screen.play(2500);
        assertEquals(2000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress(), 100);
        assertEquals("0:02", text(a, R.id.time_current));
        click(screen, R.id.pause);
        assertEquals(PlayerState.Paused, screen.audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(PlayerState.Playing, screen.audio.getState());
        click(screen, R.id.prev);
        assertEquals("Tone D4", text(a, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("Tone F#4", text(a, R.id.track_title));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        screen.run();
        assertEquals(6000, screen.audio.getPosition(), 100);
        assertEquals("0:06", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKept() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawn(screen.activity, R.id.indicator_shuffle));
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawn(screen.activity, R.id.indicator_repeat));
        screen.select(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, drawn(screen.activity, R.id.indicator_repeat));
        screen.controller.pause().stop().destroy();

        Screen<Audio74198> again = new Screen<>("Audio74198");
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawn(again.activity, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawn(again.activity, R.id.indicator_repeat));
        Menu menu = again.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.select(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, again.activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawn(again.activity, R.id.indicator_shuffle));
    }

    @Test
    public void aListThatDoesNotExpandIsBuiltFromTheScreensTracksWithoutTheManager() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        assertNull(screen.menu().findItem(R.id.refresh));
        screen.controller.pause().stop();
        Intent started;
        while ((started = screen.host.getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        assertFalse(new File(screen.app.getFilesDir(), "Audio74198_playlist.json").exists());
        screen.controller.destroy();
        assertEquals(2, new Screen<Audio74198>("Audio74198").activity.getListAdapter().getCount());
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.contextItem(6, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone F#4", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A plain 370 Hz tone, two seconds", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        screen.contextItem(4, 0);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuSetsEachDefaultSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        shadowOf((TelephonyManager) screen.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Robolectric's media store file descriptors need an --add-opens to close; the copies are
        // caught in memory instead (entries 1 to 3).
        for (int id = 1; id <= 3; id++) {
            shadowOf(screen.app.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new ByteArrayOutputStream());
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group++) {
            screen.contextItem(group, 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, types[group - 1]));
        }
    }

    @Test
    public void optionsMenuSharesStopsFindsTheTrackAndShowsAbout() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.tap(0);
        assertTrue(screen.menu().findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
        Method model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        model.setAccessible(true);
        Object shared = model.invoke(null, screen.activity, "share_history.xml");
        Method intent = shared.getClass().getMethod("getIntent");
        intent.setAccessible(true);
        assertEquals("Listening to Tone D4", ((Intent) intent.invoke(shared)).getStringExtra(Intent.EXTRA_TEXT));
        screen.select(R.id.share);
        assertEquals("Listening to Tone D4", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.select(R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audio.getState());
        screen.select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        screen.select(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("About Selrofen Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void rotationKeepsTheDialogAndTheStatus() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.tap(0);
        screen.contextItem(6, 1);
        screen.controller.recreate();
        screen.run();
        Audio74198 a = screen.controller.get();
        assertEquals("Tone D4", text(a, R.id.track_title));
        assertEquals(2, a.getListAdapter().getCount());
        // Android shows again the managed dialog that was up; Robolectric leaves that to the test.
        a.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(a, info.getOwnerActivity());
        assertEquals("Tone F#4", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A plain 370 Hz tone, two seconds", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aRingtoneNeedsAValidRowAndAPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        screen.contextItem(1, 5);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) screen.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.contextItem(1, 0);
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_RINGTONE));
    }
}
