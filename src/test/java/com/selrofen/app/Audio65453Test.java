/*
 * Robolectric tests drive the Audio65453 screen through a Screen wrapper. They cover the rows and
 * controls, playback that follows taps and buttons, shuffle and repeat modes that outlive the
 * activity, saving on stop and refreshing from the served list, the context and options menus, and
 * state kept across rotation. A local HTTP server is started before each test and stopped after
 * it. It answers from the mutable list field, so a test can change the list, or remove it, before
 * it opens a screen or presses Refresh.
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

import com.actionbarsherlock.view.MenuItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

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
 * The Audio65453 screen as the launcher opens it. Its content holds a remote list
 * (http://127.0.0.1:8765/list.txt), which the test serves.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio65453Test {

    /**
     * Media address of the remote row. It is both the first field of the served list line and the
     * data source that the rotation test makes fail.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/a.wav";
    /**
     * A new server is made in serve and stopped in stopServing, so each test binds the port again
     * from scratch.
     */
    private HttpServer server;
    /** The remote list's body; null answers 404. */
    private volatile String list = REMOTE + "|Remote A|From the list\n";

    /**
     * The server has to be up before the test body runs, because the screen already shows the
     * remote row when a new Screen returns.
     */
    @Before
    public void serve() throws Exception {
        // The content names port 8765.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        // The handler runs on the server's own thread and reads list on every request. Because
        // list is volatile, a value the test thread assigns is seen by the next fetch.
        server.createContext("/list.txt", exchange -> {
            // For a null list the body is empty. For a real list the body is the UTF-8 bytes, so
            // the length sent is the byte count, not the character count.
            byte[] body = list == null ? new byte[0] : list.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, which suits the 404. A 200
            // declares exactly body.length bytes.
            exchange.sendResponseHeaders(list == null ? 404 : 200, list == null ? -1 : body.length);
            // Closing the response stream ends the exchange. In the 404 case the array written is
            // empty.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Binding only the loopback address keeps the server on this machine. A backlog of 0
        // leaves the queue length to the system default.
        server.start();
    }

    @After
    public void stopServing() {
        // A delay of 0 stops the server at once and frees the port for the next test's serve.
        server.stop(0);
    }

    @Test
    public void showsTheTracksAndTheControls() throws Exception {
        // Three rows come from the content and the fourth from the served list. Its pipe-separated
        // line gives the title "Remote A" as the second field and the description as the third.
        Screen<Audio65453> s = new Screen<>("Audio65453");
        ListView list = s.activity.getListView();
        String[] titles = { "Tone C4", "Tone E4", "Live tone stream", "Remote A" };
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Passing a null convertView makes the adapter build each row fresh, so rows that are
            // not laid out as children are still checked.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], text(row, android.R.id.text1));
        }
        assertEquals("A plain 262 Hz tone, two seconds", text(list.getChildAt(0), android.R.id.text2));
        assertEquals("From the list", text(list.getAdapter().getView(3, null, list), android.R.id.text2));
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.time_current }) {
            assertEquals(View.VISIBLE, s.activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playsATappedRowAndFollowsTheControls() throws Exception {
        Screen<Audio65453> s = new Screen<>("Audio65453");
        // After tapping row 0 and play(2500), the seek bar must reach at least 2000 while the
        // label reads 0:02, so the label shows whole seconds.
        s.tap(0);
        s.play(2500);
        ListView list = s.activity.getListView();
        assertTrue(s.audio.isPlaying());
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(1).isActivated());
        assertEquals("Tone C4", s.text(R.id.track_title));
        SeekBar seek = (SeekBar) s.activity.findViewById(R.id.seekbar);
        // The seek bar's maximum equals Screen.LENGTH, and the total label reads 0:10 for it.
        assertEquals(Screen.LENGTH, seek.getMax());
        assertTrue(seek.getProgress() >= 2000);
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals("0:10", s.text(R.id.time_total));

        // Pause and play swap each other's visibility: after a pause the play button is visible,
        // and after play the pause button is.
        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.play).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio.isPlaying());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.pause).getVisibility());

        // play(100) runs before each title check so the switch from next or prev has been applied.
        s.activity.findViewById(R.id.next).performClick();
        s.play(100);
        assertEquals("Tone E4", s.text(R.id.track_title));
        s.activity.findViewById(R.id.prev).performClick();
        s.play(100);
        assertEquals("Tone C4", s.text(R.id.track_title));

        // fromUser is true, which marks this as a user drag. After s.run() the player must sit at
        // exactly 7000 and the label must read 0:07.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 7000, true);
        s.run();
        assertEquals(7000, s.audio.getPosition());
        assertEquals("0:07", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() throws Exception {
        Screen<Audio65453> s = new Screen<>("Audio65453");
        s.activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on", toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        // Each press of the repeat box moves one step: current song, then all songs, then off.
        // Three presses bring it back to off.
        View repeat = s.activity.findViewById(R.id.indicator_repeat_box);
        repeat.performClick();
        assertEquals("Repeating the current song", toast());
        repeat.performClick();
        assertEquals("Repeating all songs", toast());
        assertEquals(R.drawable.ic_indicator_repeat_all, s.drawable(R.id.indicator_repeat));
        repeat.performClick();
        assertEquals("Repeat is off", toast());

        // Menu choices drive the same indicators and the player's repeat mode as the boxes, and
        // they leave the chosen menu items checked.
        s.select(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, s.drawable(R.id.indicator_shuffle));
        s.select(R.id.shuffle_mode_on);
        s.select(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_indicator_shuffle_on, s.drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, s.drawable(R.id.indicator_repeat));
        assertEquals(RepeatMode.ONE_TRACK, s.audio.getRepeatMode());
        assertTrue(s.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menu.findItem(R.id.repeat_mode_single).isChecked());

        // The activity is fully destroyed before a new Screen opens. That proves shuffle and
        // single repeat are stored outside the instance, and they are read back into both the
        // indicators and the playlist.
        s.controller.pause().stop().destroy();
        Screen<Audio65453> again = new Screen<>("Audio65453");
        assertEquals(R.drawable.ic_indicator_repeat_one, again.drawable(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_indicator_shuffle_on, again.drawable(R.id.indicator_shuffle));
        assertEquals(PlaylistMode.SHUFFLE, again.activity.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, again.activity.playlist.getRepeatMode());
    }

    @Test
    public void savesOnStopLoadsItAgainAndRefreshExpands() throws Exception {
        Screen<Audio65453> s = new Screen<>("Audio65453");
        // The file already exists after opening, so delete must succeed. The test then shows that
        // stopping writes the file again.
        File saved = new File(s.app.getFilesDir(), "Audio65453_playlist.json");
        assertTrue(saved.delete());
        // The Screen's cache object is the one the activity holds as its audio cache service.
        assertSame(s.cache, s.activity.audioCacheService);
        s.controller.pause().stop();
        s.run();
        assertTrue(saved.exists());
        // After stop and run, both connections the screen bound have been unbound.
        assertEquals(2, s.host.getUnboundServiceConnections().size());
        // Left again before the services it binds have connected.
        s.controller.restart().stop();
        assertTrue(s.host.getBoundServiceConnections().isEmpty());

        // The served list changes before the next screen opens.
        list = REMOTE + "|Remote B|Changed\n";
        Screen<Audio65453> again = new Screen<>("Audio65453");
        ListView rows = again.activity.getListView();
        // Row 3 still reads Remote A, so opening does not take the changed served list.
        assertEquals("Remote A", ((AudioItem) rows.getAdapter().getItem(3)).getTitle());

        MenuItem refresh = again.menu().findItem(R.id.refresh);
        // While Refresh runs its item carries an action view. After run() the view is cleared and
        // row 3 shows the new title.
        again.activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        again.run();
        assertNull(refresh.getActionView());
        assertEquals("Remote B", ((AudioItem) rows.getAdapter().getItem(3)).getTitle());
    }

    @Test
    public void contextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        // External storage must be mounted for the set-sound items to work.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio65453> s = new Screen<>("Audio65453");
        // A GSM phone adds group 1 to the context menu of row 0, and PHONE_TYPE_NONE drops it. The
        // other groups keep the order 6, 2, 3, 4.
        s.phone(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), s.contextGroups(0));
        s.phone(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(6, 2, 3, 4), s.contextGroups(0));
        s.phone(TelephonyManager.PHONE_TYPE_GSM);

        Dialog info = s.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Tone C4", text(info, R.id.title_text));
        assertEquals("A plain 262 Hz tone, two seconds", text(info, R.id.description_text));

        // Each setSound(group, 1) must return the external media URI with the group number as its
        // id, and must write bytes into copies[group - 1]. For example, group 2 gives id 2 and
        // fills copies[1].
        List<ByteArrayOutputStream> copies = s.mediaCopies();
        for (int group = 1; group <= 3; group++) {
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, group), s.setSound(group, 1));
            assertTrue(copies.get(group - 1).size() > 0);
        }

        // Group 4 on row 1 starts an ACTION_SEND whose text names that row's title.
        s.contextItem(4, 1);
        Intent share = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneRefusesALiveStreamAndAnInvalidRow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen<Audio65453> s = new Screen<>("Audio65453");
        // Row 2 is the live stream, which group 1 refuses. Row 9 does not exist: group 2 toasts,
        // the row has no context groups, and no service is started.
        s.contextItem(1, 2);
        assertEquals("A live stream can't be set as the ringtone", toast());
        s.contextItem(2, 9);
        assertEquals("Could not get the selected track", toast());
        assertTrue(s.contextGroups(9).isEmpty());
        assertNull(s.host.peekNextStartedService());
    }

    @Test
    public void withoutAListThereIsNoPlaylist() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null list makes the server answer 404. The screen then has no playlist and no Refresh
        // action view, and both next and group 3 toast instead.
        list = null;
        Screen<Audio65453> s = new Screen<>("Audio65453");
        assertNull(s.activity.playlist);
        assertNull(s.menu().findItem(R.id.refresh).getActionView());
        s.activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", toast());
        s.contextItem(3, 0);
        assertEquals("There is no playlist", toast());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheTrackAndShowsAbout() throws Exception {
        Screen<Audio65453> s = new Screen<>("Audio65453");
        // Row 1 plays for 500 before the menu is built, so the share provider's intent already
        // names Tone E4.
        s.tap(1);
        s.play(500);
        Object provider = s.menu().findItem(R.id.share).getActionProvider();
        assertTrue(provider instanceof com.actionbarsherlock.widget.ShareActionProvider);
        assertEquals("Listening to Tone E4", s.sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(s.select(R.id.share));
        assertEquals("Listening to Tone E4",
                shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Stop leaves the player Stopped. After that, going to the current track finds none and
        // toasts.
        assertTrue(s.select(R.id.stop));
        assertEquals(PlayerState.Stopped, s.audio.getState());
        assertTrue(s.select(R.id.goto_current_track));
        assertEquals("No track is playing", toast());
        assertTrue(s.select(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The about title is the about_dialog_title format filled in with app_name.
        assertEquals(s.activity.getString(R.string.about_dialog_title, s.activity.getString(R.string.app_name)),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void rotationKeepsListPositionDialogAndStatusText() throws Exception {
        // The error is registered for the remote source before the screen opens, so tapping row 3
        // fails and the title shows the failure text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        Screen<Audio65453> s = new Screen<>("Audio65453");
        s.tap(3);
        String status = s.text(R.id.track_title);
        assertTrue(status, status.startsWith("Cannot play Remote A"));
        s.activity.getListView().setSelection(1);
        s.run();
        // Row 1 is scrolled to the top and group 6 opens its info dialog before the activity is
        // recreated.
        s.contextItem(6, 1);

        // recreate replaces the activity, so s.activity has to be reassigned for the later s.text
        // calls.
        s.activity = s.controller.recreate().get();
        s.run();
        assertEquals(status, s.text(R.id.track_title));
        // The status text and the first visible row survive recreation.
        assertEquals(1, s.activity.getListView().getFirstVisiblePosition());
        // Robolectric keeps no managed dialog across recreate; the framework shows dialog 2 again.
        s.activity.showDialog(2);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Dialog 2 built by the new activity still describes row 1, so the chosen row outlives
        // recreation.
        assertEquals("Tone E4", text(info, R.id.title_text));
        assertEquals("A plain 330 Hz tone, two seconds", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoUnderWayAtRotationWhileTheListLoadsStillShows() throws Exception {
        Screen<Audio65453> s = new Screen<>("Audio65453");
        // Track info requested just before a rotation that happens while the list loads must still
        // appear, with row 0's title.
        assertEquals("Tone C4", text(s.trackInfoAcrossRotationWhileLoading(0), R.id.title_text));
    }
}
