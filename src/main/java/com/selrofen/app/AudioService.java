/*
 * Drives a single MediaPlayer through reset, setting a source, an asynchronous prepare and start,
 * while the playlist decides which track comes next. Transport intents arrive in onStartCommand.
 * The player's callbacks move on at the end of a track or stop on an error, and every state change
 * is copied into the playlist and broadcast. currentItem and resumePosition hold the place of a
 * stopped track, so that with autoResume on, playing it again continues from there. setPlaylist
 * must be called before play, next or previous do anything.
 */
package com.selrofen.app;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (action START) to hand it
 * their playlist and read its state, send it the transport actions as started intents and follow it
 * through broadcasts (com.selrofen.app.broadcast.*, category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.selrofen.app.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.selrofen.app.audio.action.PAUSE";
    static final String ACTION_STOP = "com.selrofen.app.audio.action.STOP";
    static final String ACTION_NEXT = "com.selrofen.app.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.selrofen.app.audio.action.PREVIOUS";
    static final String ACTION_PLAY_IF_PAUSED = "com.selrofen.app.audio.action.PLAY_IF_PAUSED";

    private MediaPlayer player;
    private Playlist playlist;
    /** The track in the player; it stays after a stop, so its text and link can still be shared. */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * False from a reset until onPrepared. Position, duration and seeking are read from the player
     * only while it is true.
     */
    private boolean prepared;
    /** When set, playing the track that was stopped last goes on from where it stopped. */
    private boolean autoResume;
    /**
     * In milliseconds; set on a stop and used once by the next onPrepared.
     */
    private int resumePosition;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        // The player was created on the main thread, so these callbacks run there too, alongside
        // onStartCommand.
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = (intent != null ? intent.getAction() : null);
        if(ACTION_PLAY.equals(action)) {
            // Without the track extra, -1 is out of range, so play falls back to the current
            // track.
            play(intent.getIntExtra("com.selrofen.app.extra.TRACK_INDEX", -1));
        }
        else if(ACTION_PAUSE.equals(action)) {
            // A pause is ignored unless a track is playing, for example while one is still being
            // prepared.
            if(state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if(ACTION_STOP.equals(action)) {
            // Read before stop resets the player, because getPosition returns -1 once prepared is
            // false. For example, a track stopped at 42000 ms stores 42000.
            resumePosition = getPosition();
            stop();
        }
        else if(ACTION_NEXT.equals(action) && playlist != null) {
            // Next and previous ignore a paused state and always reload the track the playlist
            // moves to.
            playlist.moveToNext(AdvanceMode.MANUAL);
            load();
        }
        else if(ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.moveToPrevious();
            load();
        }
        else if(ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra("com.selrofen.app.extra.AUDIO_ITEM");
            // Resumes only when paused on the same uri and source; otherwise the intent does
            // nothing.
            if(state == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
                resume();
            }
        }
        // The service is not recreated just to redeliver an intent if its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at index, or its current track (the first when it has none) for
     * an index out of range. A paused track that is played again resumes.
     */
    private void play(int index) {
        if(playlist == null) {
            return;
        }
        if(!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3, and with current index -1
            // it plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        // Compared after the index moves, so choosing a different track while paused loads it
        // instead of resuming.
        if(state == PlayerState.Paused && AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
            resume();
        }
        else {
            load();
        }
    }

    private void resume() {
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * Loads the playlist's current track into the player and prepares it; playback starts once it
     * is prepared. With no current track the player stops.
     */
    private void load() {
        AudioItem item = (playlist != null ? playlist.getCurrentItem() : null);
        if(item == null) {
            stop();
            return;
        }
        // The saved position survives only when autoResume is on and the same track loads again;
        // otherwise the track starts at 0.
        if(!autoResume || !item.isSameAs(currentItem)) {
            resumePosition = 0;
        }
        currentItem = item;
        prepared = false;
        // reset returns the player to its idle state so that a new data source can be set.
        player.reset();
        setState(PlayerState.Preparing);
        // Sent after currentItem and the Preparing state are set, so receivers that query the
        // service see the new track.
        sendBroadcast(event("TRACK_CHANGED"));
        sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.selrofen.app.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if(item.isAsset()) {
                // Asset paths are the playlist's folder plus the uri. For example, folder music
                // and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.getUri());
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch(IOException e) {
            // getNowPlayingText names the new track in the message, because currentItem is already
            // set.
            fail(e.getMessage());
        }
    }

    private void stop() {
        player.reset();
        prepared = false;
        setState(PlayerState.Stopped);
    }

    private void fail(String reason) {
        // Stopping first means STATE_CHANGED with Stopped is broadcast before ERROR.
        stop();
        sendBroadcast(event("ERROR").putExtra("com.selrofen.app.extra.ERROR_MESSAGE",
                "Cannot play " + getNowPlayingText() + (reason != null ? " (" + reason + ")" : "")));
    }

    private void setState(PlayerState newState) {
        state = newState;
        if(playlist != null) {
            playlist.setPlayerState(newState);
        }
        // PLAYER_TYPE is always 0 from this service.
        sendBroadcast(event("STATE_CHANGED").putExtra("com.selrofen.app.extra.STATE", newState.name())
                .putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0));
    }

    private Intent event(String name) {
        Intent intent = new Intent("com.selrofen.app.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this app's package, so only its own receivers get these events.
        intent.setPackage(getPackageName());
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks once and then clears the position, so the next track prepared starts at 0. The -1
        // stored by stopping an unprepared player is skipped by this test.
        if(resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        resume();
    }

    /**
     * At a track's end the playlist moves on by its repeat mode; it stops when nothing follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(playlist != null) {
            playlist.moveToNext(AdvanceMode.AUTOMATIC);
        }
        // Called even with no playlist, in which case load stops the player.
        load();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("error " + what + ", " + extra);
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Neither stops nor reloads; the player keeps its track until the next play, next or
        // previous.
        this.playlist = playlist;
    }

    /**
     * Saves the player's state in the playlist just handed over, as the screens store it from there.
     */
    public void refresh() {
        if(playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * The title of the track in the player, its uri when it has no title, "" with no track.
     */
    public String getNowPlayingText() {
        if(currentItem == null) {
            return "";
        }
        String title = currentItem.getTitle();
        return (title != null && title.length() > 0 ? title : currentItem.getUri());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getDuration() {
        // -1 while nothing is prepared, so callers must check it before using it as a length.
        return (prepared ? player.getDuration() : -1);
    }

    public int getPosition() {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True when the track in the player comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.getSource() == PlayerType.URL ||
                currentItem.getSource() == PlayerType.STREAM);
    }

    public void seekTo(int position) {
        if(prepared) {
            player.seekTo(position);
            // The broadcast goes out at once, before the asynchronous seek completes.
            sendBroadcast(event("POSITION_CHANGED").putExtra("com.selrofen.app.extra.SEEK_POSITION", position));
        }
    }

    public PlaylistMode getPlaylistMode() {
        // With no playlist these fall back to SEQUENTIAL and OFF.
        return (playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL);
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF);
    }

    public void setRepeatMode(RepeatMode mode) {
        if(playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    /**
     * True when nothing is playing, paused or being prepared.
     */
    public boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    public boolean isActive() {
        return state != PlayerState.Stopped;
    }
}
