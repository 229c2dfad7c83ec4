/*
 * Tests AudioService playback under Robolectric, where ShadowMediaPlayer plays a 10000 ms track
 * for each of three URIs and time moves only when the main looper is advanced. setUp binds the
 * service, takes the instance its binder returns, gives it a three-track playlist of a file and
 * two URLs, and turns auto-resume off. Tests then send the service's own action strings with an
 * optional track index, advance the looper, and check the latest STATE_CHANGED broadcast, the
 * player position and the playlist's state.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Each track's duration in ms; MediaInfo(LENGTH, 100) also gives a 100 ms preparation delay.
     */
    private static final int LENGTH = 10000;
    private static final String FIRST = "/sdcard/Music/first.mp3";
    /**
     * Nothing is fetched from these URLs; the shadow player answers them from the MediaInfo
     * registered in setUp.
     */
    private static final String SECOND = "http://127.0.0.1:8765/second.mp3";
    private static final String THIRD = "http://127.0.0.1:8765/third.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindLikeTheScreens() {
        for (String uri : new String[] { FIRST, SECOND, THIRD }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(LENGTH, 100));
        }
        IntentFilter filter = new IntentFilter("com.selrofen.app.broadcast.STATE_CHANGED");
        filter.addAction("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.selrofen.app.broadcast.POSITION_CHANGED");
        filter.addAction("com.selrofen.app.broadcast.TRACK_CHANGED");
        filter.addAction("com.selrofen.app.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        Intent bind = new Intent("com.selrofen.app.audio.action.START", null, context, AudioService.class);
        bind.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // All calls go to the instance the ServiceBinder hands back, as a bound client would use.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).getService();
        playlist = new Playlist("list", "List", "Audio65453", Arrays.asList(
                new AudioItem(FIRST, "First", null, PlayerType.FILE),
                new AudioItem(SECOND, "Second", null, PlayerType.URL),
                new AudioItem(THIRD, "Third", null, PlayerType.URL)));
        service.setPlaylist(playlist);
        service.refresh();
        service.setAutoResume(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, as for pause, stop, next and previous.
        if (trackIndex >= 0) {
            intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
        // 100 ms covers the registered preparation delay, so the player is prepared and playing
        // when play returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void playFor(long millis) {
        // The shadow player's position follows the looper's clock: after play and 3000 ms more,
        // getPosition gives 3000, since preparation time is not counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String name) {
        // Searches from the newest broadcast back; returns null when no broadcast of that action
        // came, which lastState would then dereference.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals("com.selrofen.app.broadcast." + name)) {
                return received.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return last("STATE_CHANGED").getStringExtra("com.selrofen.app.extra.STATE");
    }

    @Test
    public void playsTheTappedTrack() {
        play(1);

        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertEquals(SECOND, service.getCurrentItem().getUri());
        assertEquals("Second", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.selrofen.app.extra.NOW_PLAYING_TEXT"));
        assertEquals(LENGTH, service.getDuration());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        playFor(3000);
        assertEquals(3000, service.getPosition());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(0);
        playFor(2000);
        send(service.getPauseAction(), -1);
        // Five seconds paused do not move the position, which stays at 2000.
        playFor(5000);

        assertEquals("Paused", lastState());
        assertFalse(service.isPlaying());
        assertEquals(2000, service.getPosition());

        // Playing the same index resumes at 2000 ms instead of starting over.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void stops() {
        play(0);
        send(service.getStopAction(), -1);

        assertEquals("Stopped", lastState());
        assertFalse(service.isPrepared());
        // Once stopped the player is unprepared and reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void goesToTheNextAndPreviousTrack() {
        play(0);
        send(service.getNextAction(), -1);
        playFor(100);
        assertEquals(SECOND, service.getCurrentItem().getUri());
        assertEquals("Playing", lastState());

        send(service.getPrevAction(), -1);
        playFor(100);
        assertEquals(FIRST, service.getCurrentItem().getUri());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void seeksWhereTheBarIsDragged() {
        play(0);
        // Called directly, then the looper is idled so the POSITION_CHANGED broadcast is
        // delivered.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4000, last("POSITION_CHANGED").getIntExtra("com.selrofen.app.extra.SEEK_POSITION", -1));
        assertEquals(4000, service.getPosition());
    }

    @Test
    public void repeatOnePlaysTheTrackAgain() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(1);
        // LENGTH + 100 runs 100 ms past the end of the 10000 ms track, so completion fires;
        // repeat-one starts the same track again, leaving the position below LENGTH.
        playFor(LENGTH + 100);

        assertEquals(SECOND, service.getCurrentItem().getUri());
        assertEquals("Playing", lastState());
        assertTrue(service.getPosition() < LENGTH);
    }

    @Test
    public void repeatAllGoesFromTheLastTrackToTheFirst() {
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Completion on index 2, the last track, wraps to index 0.
        play(2);
        playFor(LENGTH + 100);

        assertEquals(FIRST, service.getCurrentItem().getUri());
        assertEquals("Playing", lastState());
    }

    @Test
    public void repeatOffPlaysOnAndStopsAfterTheLastTrack() {
        // Completion of index 1 moves on to index 2; a second pass past its end stops playback and
        // the current index becomes -1.
        play(1);
        playFor(LENGTH + 100);
        assertEquals(THIRD, service.getCurrentItem().getUri());
        assertEquals("Playing", lastState());

        playFor(LENGTH + 100);
        assertEquals("Stopped", lastState());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void resumesAPausedItemAfterAnAd() {
        play(0);
        send(service.getPauseAction(), -1);
        // The paused item rides as the AUDIO_ITEM extra; the service is expected to resume it.
        Intent intent = new Intent("com.selrofen.app.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
        intent.putExtra("com.selrofen.app.extra.AUDIO_ITEM", playlist.getItem(0));
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Playing", lastState());
    }

    @Test
    public void playsABundledTrack() {
        playlist = new Playlist("tones", "Tones", "Audio65453",
                Arrays.asList(new AudioItem("tone_262.wav", "Tone", null, PlayerType.ASSET)));
        service.setPlaylist(playlist);
        // The provider answers for any data source, since the asset's source was not registered by
        // URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 100));
        play(0);

        assertEquals("Playing", lastState());
    }

    @Test
    public void aSourceThatCannotBeOpenedEndsInAnError() {
        // Opening SECOND throws, and the error message is expected to name the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("not found"));
        play(1);

        assertEquals("Stopped", lastState());
        assertTrue(last("ERROR").getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE").contains("Second"));
    }

    @Test
    public void aPlaybackErrorEndsInAnError() {
        MediaInfo failing = new MediaInfo(LENGTH, 100);
        // The error fires 1000 ms into playback, inside the 2000 ms the test plays.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(THIRD), failing);
        play(2);
        playFor(2000);

        assertEquals("Stopped", lastState());
        assertTrue(last("ERROR") != null);
    }
}
