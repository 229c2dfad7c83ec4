/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a stored
 * playlist through PlaylistStorage and checks its age. EXPAND builds a new playlist from the
 * current one plus four string-array resources using PlaylistExpander, and SAVE writes the current
 * playlist. Each successful result replaces the static currentPlaylist, and every state change
 * goes through setStatus, which keeps the status field and a shared-preferences copy in step for
 * readStatus and the is… helpers. Outcomes go out as broadcasts, and CANCEL is handled in
 * onStartCommand by flagging the running store or expander.
 */
package com.selrofen.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current {@link Playlist},
 * keeping its latest status in shared preferences and reporting results
 * through broadcasts.
 */
public class Audio74204_PlaylistManager extends IntentService {
    
    /**
     * Last value passed to setStatus. broadcastError and the LOAD_FAILED broadcast send its name,
     * so setStatus must run before either broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Storage object of the latest load or save. loadPlaylist and savePlaylist replace it on every
     * call, and onStartCommand and onDestroy read it from other threads, hence volatile.
     */
    private volatile PlaylistStorage store;
    /**
     * Expander of the latest EXPAND request. It stays set afterwards, so its cancelled state also
     * counts in the cancel check of later LOAD requests.
     */
    private volatile PlaylistExpander expander;
    
    /**
     * Shared by all instances through the static accessors. It is replaced only by a successful
     * load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true only by a CANCEL intent in onStartCommand, and checked by the worker thread
     * between steps.
     */
    private volatile boolean cancelled;

    static final String WORKER_THREAD_NAME = "Audio74204_PlaylistManager";
    
    /**
     * Shared-preferences file that holds the status under PREF_STATUS; setStatus writes it and
     * readStatus reads it.
     */
    static final String PREFERENCES_NAME = "com.selrofen.app.Audio74204.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    
    /**
     * Actions supported by this IntentService:
     * 
     * <p>* CANCEL: Cancel the running load or expansion and stop the service.
     * <p>* EXPAND: Expand the current playlist, optionally saving it afterwards.
     * <p>* LOAD: Load a stored playlist by {@link Intent}-provided filename.
     * <p>* SAVE: Save the current playlist by filename. 
     */
    static final String ACTION_CANCEL =
            "com.selrofen.app.Audio74204.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND =
            "com.selrofen.app.Audio74204.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD =
            "com.selrofen.app.Audio74204.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE =
            "com.selrofen.app.Audio74204.PlaylistManager.action.SAVE";

    /**
     * Extras used by this IntentService:
     * 
     * <p>* FILENAME: Name of the playlist file to load or save.
     * <p>* MAX_AGE_MILLISECS: Maximum age of a stored playlist that may still be loaded.
     * {@link #DEFAULT_MAX_AGE_MILSECS} milliseconds (24 hours) by default.  A value of 0 or less
     * means that maximum age must not be enforced.
     */
    static final String EXTRA_FILENAME =
            "com.selrofen.app.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    static final long DEFAULT_MAX_AGE_MILSECS = 86400000L;

    /**
     * Resource ids of the four string arrays that EXPAND passes to PlaylistExpander.withTracks;
     * each one defaults to 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.selrofen.app.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra. The expanded playlist is saved only when this is true and EXTRA_FILENAME is
     * not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Broadcasts sent by this IntentService:
     * 
     * <p>* ERROR: loading, expanding or saving failed or was cancelled
     * <p>* EXPANDED: the current playlist was expanded
     * <p>* LOADED: a stored playlist was loaded and became the current playlist
     * <p>* LOAD_FAILED: a stored playlist was not found, stale or could not be read
     * <p>* SAVED: the current playlist was saved successfully
     */
    static final String ACTION_BROADCAST_ERROR =
            "com.selrofen.app.Audio74204.PlaylistManager.broadcast.ERROR";
    static final String ACTION_BROADCAST_EXPANDED =
            "com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_LOADED =
            "com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_LOAD_FAILED =
            "com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_SAVED =
            "com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Playlist id carried by EXPANDED broadcasts and by ERROR broadcasts from EXPAND.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Name of the {@link PlaylistStatus} at the time an error or load failure is broadcast.
     */
    static final String EXTRAS_STATUS =
            "com.selrofen.app.PlaylistManager.extra.STATUS";
    
    public Audio74204_PlaylistManager() {
        super(WORKER_THREAD_NAME);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Zero or a negative value turns off the age check in loadPlaylist.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILSECS);
            // An absent or empty file name is rejected with ERROR_LOADING before any storage
            // object is created.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // The cancel check comes before the result check. A CANCEL that arrives while loading
            // reports CANCELLED_LOADING and leaves currentPlaylist unchanged, even if a playlist
            // was read. An expander left over from an earlier cancelled EXPAND also takes this
            // path.
            if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // LOAD_FAILED is a separate broadcast from ERROR, so receivers can tell a missing or
            // outdated file apart from a cancel or a bad request.
            if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_LOAD_FAILED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
                    broadcastIntent.putExtra(EXTRAS_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
            } else if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes current before the broadcast is sent, so receivers that
                // call getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; a null playlist or a missing file name ends in
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_EXPAND.equals(action)) {
            String playlistId = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Local snapshot of the static field, so a concurrent setCurrentPlaylist does not
            // change which playlist is expanded.
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = oldPlaylist.getId();
            Playlist expandedPlaylist = null;
            // getStringArray throws Resources.NotFoundException for any id that names no array,
            // including the default 0, so all four extras must be supplied.
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String outFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: EXTRA_FILENAME "out" with the flag true gives saveToFile true. A null file
            // name also passes the empty-string test, and savePlaylist then reports ERROR_SAVING
            // for it.
            final boolean saveToFile = !"".equals(outFileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Catches a CANCEL that arrives before the expander exists, when there is nothing yet
            // to cancel.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.getId());
                return;
            } else if (oldPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before building, so a CANCEL arriving
                    // during build can reach it through onStartCommand.
                    expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
                    if (expander != null) {
                        // A cancel since the check above found no expander to stop.
                        if (cancelled) {
                            expander.cancel();
                        }
                        final String[] audioFileNames = res.getStringArray(filesResourceId);
                        final String[] trackTitles = res.getStringArray(titlesResourceId);
                        final String[] trackDescriptions = res.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = res.getStringArray(typesResourceId);
                        // Title, description, artist and genre are copied from the old playlist;
                        // the tracks come only from the four resource arrays.
                        expandedPlaylist = expander
                                .setTitle(oldPlaylist.getTitle())
                                .setDescription(oldPlaylist.getDescription())
                                .setArtist(oldPlaylist.getArtist())
                                .setGenre(oldPlaylist.getGenre())
                                .withTracks(audioFileNames, trackTitles, trackDescriptions, trackTypes)
                                .build();   
                    }
                }
            }
            // Cancellation takes priority over the build result, so a cancelled expander reports
            // CANCELLED_EXPANDING whether or not build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with LOAD, the playlist becomes current before the broadcast and before
                    // saving, so the saved playlist and the current one are the same object.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                    sendBroadcast(broadcastIntent);
                }
                // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first and then
                // SAVED or ERROR.
                if (saveToFile) {
                    savePlaylist(expandedPlaylist, outFileName);
                }
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on delivery, before queuing the intent. CANCEL
        // therefore takes effect while an earlier intent is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // The store is flagged by setting its state field directly to CANCELLED.
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by IntentService and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            // Any other pending or running load is marked cancelled as the service goes away.
            store.state = TaskState.CANCELLED;
        } 
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each load gets a new store, and the field is replaced so that CANCEL and onDestroy act
        // on this load.
        store = new PlaylistStorage(); 
        if (store == null) {
            return null;
        }
        try {
            long now;
            // The time is taken before store.load, so the time spent loading does not count toward
            // the playlist's age.
            now = System.currentTimeMillis();
            store.load(this, fileName);
            if (!store.isCancelled() && !store.isFailed()) {
                // Example: a timestamp 10 hours old gives an age of 36,000,000 ms, under the
                // default 86,400,000, so the playlist is read and marked FRESH. A timestamp ahead
                // of now gives a negative age, which counts as STALE while the limit is in force.
                final long playlistAge = now - store.timestamp;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    // The playlist has expired
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // store.read is reached only after the age check passes. If it throws
                    // IOException, the playlist stays null and the status becomes ERROR_LOADING.
                    playlist = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name falls through to ERROR_SAVING and an ERROR
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the store so that onDestroy sees this save; while the status is SAVING,
            // onDestroy leaves the store running.
            store = new PlaylistStorage(playlist);
            if (store == null) {
                return;
            }
            try {
                if (false) {
                    throw new IOException();
                }
                store.write(this, filename);
                // SAVED is stored before the broadcast, so the persisted status matches what
                // receivers are told.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here means the error path below runs only when the input was rejected
                // or the write threw.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and playlist id extras are added only when non-null, so receivers must
        // check whether they are present.
        broadcastIntent.putExtra(EXTRAS_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        // Null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The default applies only when the key is missing, which contains has already
                // ruled out. valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                final String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return playlistStatus;
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously on the worker thread before setStatus returns.
        editor.commit();
    }
    
    /**
     * Uses the persisted status, so it reports the last state written even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        final PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the shared playlist that later SAVE and EXPAND requests work on.
        currentPlaylist = playlist;
    }
}
