package com.selrofen.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one request at a time on the IntentService worker thread, and acts
 * on CANCEL in onStartCommand on the main thread. Each step stores its status through setStatus
 * before broadcasting, so a receiver calling getStatus sees the matching value.
 */
public class Audio74200_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist survives this service instance within the process. LOAD and EXPAND
     * replace it only on success, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy use these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStorage store;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio74200_PlaylistManager() {
        super("Audio74200_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check. Otherwise it
     * returns null and leaves the status as STALE, NOT_FOUND or ERROR_LOADING. If storage reports
     * a cancel without throwing, no status is set here; an error so reported is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMSecs) {

        Playlist playlist = null;

        // Create a new playlist storage object
        store = new PlaylistStorage();
        if (store == null) return null;

        // The start time is taken before load, so time spent reading is not counted in the age.
        // Example: saved at 1,000 ms and loaded from 61,000 ms gives an age of 60,000 ms, inside
        // the 86,400,000 ms default. A timestamp after the start gives a negative age and counts
        // as stale.
        try {

            // Record the load start time
            long loadStartTime = System.currentTimeMillis();

            // Attempt to load the playlist
            store.load(Audio74200_PlaylistManager.this, filename);

            // If the load was a success...
            if (!store.isCancelled() && !store.isFailed()) {

                // Compute the age of the loaded playlist, in milliseconds
                long ageMillis = loadStartTime - store.timestamp;

                // If the playlist is too old (or is from the future) as requested by the caller
                if (maxAgeMSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMSecs)) {
                    // Tell everyone we finished the load but it's too old
                    setStatus(PlaylistStatus.STALE);
                }
                // Otherwise the loaded playlist is acceptable
                else {
                    // Get the playlist from the storage object
                    playlist = store.read(Audio74200_PlaylistManager.this);
                    // Tell everyone we finished the load and have a fresh playlist
                    setStatus(PlaylistStatus.FRESH);

                }

            } else if (store.isFailed()) {
                // Tell everyone the load finished but the file could not be read
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // Tell everyone the file was not found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException extends IOException, so its catch must come first. Placed
            // after this one, it would be unreachable and would not compile.
            e.printStackTrace();
            // Tell everyone the I/O has finished but there was an error
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Return the loaded playlist (or null if a fresh one could not be loaded)
        return playlist;
    }

    /**
     * Reads the stored status, not the field, so any context can check progress without a running
     * service. A missing key yields UNKNOWN. valueOf throws on text that is not a PlaylistStatus
     * name; setStatus writes only name() values, to the same preferences file.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selrofen.app.Audio74200.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return value;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null &&
            filename != null && !("".equals(filename))) {

            // Tell everyone we're starting the save
            setStatus(PlaylistStatus.SAVING);

            // Create a new playlist storage object
            store = new PlaylistStorage(playlist);
            if (store == null) return;

            try {

                // Attempt to save the playlist
                store.write(Audio74200_PlaylistManager.this, filename);

                // Tell everyone we finished the save and were successful
                setStatus(PlaylistStatus.SAVED);

                // Create a broadcast intent for letting everyone know the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                // Broadcast the playlist has been saved
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save away from the error report below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Tell everyone the I/O has finished but there was an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast the error
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persist the status so it can be read through getStatus()
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.Audio74200.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field when sent, so callers set the status first. A null
     * filename or playlistId omits that extra.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Create a broadcast intent with the error status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Save the status value in string form
        broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.STATUS", status.name());
        // Include a filename parameter, if specified as non-null
        if (filename != null) broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
        // Include a playlist ID parameter, if specified as non-null
        if (playlistId != null) broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // Broadcast the error
        sendBroadcast(broadcastIntent);
    }


    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus value = getStatus(context);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus value = getStatus(context);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is allowed to finish. A pending or running load, or a pending or
        // running expander, is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING &&
            store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the caller provided an intent
        if (intent != null) {

            // If the caller requested a playlist load...
            final String action = intent.getAction();
            // Each request sets its starting status first, so getStatus reports the work as in
            // progress while this thread is busy.
            if ("com.selrofen.app.Audio74200.PlaylistManager.action.LOAD".equals(action)) {

                // Tell everyone we started a load
                setStatus(PlaylistStatus.LOADING);

                // Get the caller's parameters
                final String filename = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours. Zero or less lets a playlist of any
                // age through.
                final long maxAgeMSecs = intent.getLongExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // If the filename parameter is missing
                if (filename == null || "".equals(filename)) {

                    // Tell everyone the load failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast the error
                    broadcastError(filename, null);

                }

                // Attempt to load the playlist
                else {

                    // Attempt to load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMSecs);

                    // If the load was cancelled
                    if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        // Tell everyone we cancelled the load but were unsuccessful
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast the error
                        broadcastError(filename, null);
                    }

                    // Otherwise the load completed
                    else {
                        // If the load was a success
                        if (playlist != null) {
                            // If the playlist was successfully loaded...
                            if (playlist != null) {

                                // Create a broadcast intent for letting everyone know the playlist has been received
                                Intent broadcastIntent = new Intent();
                                // Reached only when no cancel flag is set. The playlist is made
                                // current before this broadcast, so receivers can fetch it through
                                // getCurrentPlaylist.
                                broadcastIntent.setAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the playlist
                                currentPlaylist = playlist;
                                // Include the filename parameter
                                broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                                // Broadcast the playlist has been loaded
                                sendBroadcast(broadcastIntent);

                            }
                        }
                        // Otherwise the load was unsuccessful
                        else {
                            // Create a broadcast intent for letting everyone know there's a problem
                            Intent broadcastIntent = new Intent();
                            // The STATUS extra holds the outcome that loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.setAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the status value in string form
                            broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.STATUS", status.name());
                            // Include the filename parameter, just in case the caller wants it
                            broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                            // Broadcast the problem
                            sendBroadcast(broadcastIntent);
                        }
                    }

                }

            }

            // Otherwise, nope that's not it...
            else {

                // If the caller requested a playlist expansion...
                if ("com.selrofen.app.Audio74200.PlaylistManager.action.EXPAND".equals(action)) {

                    // Tell everyone we started an expand
                    setStatus(PlaylistStatus.EXPANDING);

                    // If we have a playlist
                    Playlist playlist = currentPlaylist, expandedPlaylist;
                    // EXPAND works on currentPlaylist. Without one, it reports ERROR_EXPANDING
                    // with neither a filename nor an ID.
                    if (playlist != null) {

                        // Get the current playlist ID (for error returns)
                        final String id = playlist.getId();

                        // Get the caller's parameters
                        final int filesResID = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", 0);
                        // Each resource ID must name a string array. Resources.getStringArray
                        // throws Resources.NotFoundException otherwise, including for the default
                        // 0.
                        final int titlesResID = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResID = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResID = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME");
                        // An empty filename turns the save off. A null filename passes this test,
                        // and savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        // If the expand was cancelled by the caller
                        if (cancelled) {
                            // Tell everyone we cancelled the expand but were unsuccessful
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            // Broadcast the error
                            broadcastError(null, playlist.getId());
                            return;
                        }

                        // Otherwise attempt to expand the playlist
                        else {

                            if (playlist != null) {

                                // Get access to the resources so we can read the arrays of filenames, titles, descriptions, and track types
                                Resources resources = getResources();
                                // A null at any step leaves expandedPlaylist null, which leads to
                                // ERROR_EXPANDING below.
                                if (resources != null) {
                                    // Create a new expander
                                    expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                                    // If we have an expander to use
                                    if (expander != null) {
                                        // A cancel since the check above found no expander to stop
                                        if (cancelled) {
                                            expander.cancel();
                                        }
                                        // Get the filenames, titles, descriptions, and track type arrays from the resources
                                        final String[] filenames = resources.getStringArray(filesResID);
                                        final String[] titles = resources.getStringArray(titlesResID);
                                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                                        // If a cancel arrives during withTracks or build, the
                                        // isCancelled check below reports CANCELLED_EXPANDING even
                                        // when build returned a playlist.
                                        final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                        // Expand out the playlist
                                        expandedPlaylist = expander.setTitle(playlist.getTitle()).setDescription(playlist.getDescription()).setArtist(playlist.getArtist()).setGenre(playlist.getGenre()).withTracks(filenames, titles, descriptions, trackTypes).build();
                                    } else {
                                        expandedPlaylist = null;
                                    }
                                } else {
                                    expandedPlaylist = null;
                                }

                            }

                            else {
                                expandedPlaylist = null;
                            }

                        }

                        // If the expand was cancelled
                        if (expander != null && expander.isCancelled()) {
                            // Tell everyone we cancelled the expand but were unsuccessful
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            // Broadcast the error
                            broadcastError(null, id);
                        }

                        // Otherwise the expand completed
                        else {
                            // If the expand was a success
                            if (expandedPlaylist != null) {
                                // Tell everyone we finished the expand and were successful
                                setStatus(PlaylistStatus.EXPANDED);

                                // If the playlist was successfully expanded...
                                if (expandedPlaylist != null) {

                                    // Create a broadcast intent for letting everyone know the playlist has been expanded and received
                                    Intent broadcastIntent = new Intent();
                                    // The broadcast carries only the ID, and receivers read the
                                    // playlist with getCurrentPlaylist. A following save moves the
                                    // stored status on to SAVED or ERROR_SAVING.
                                    broadcastIntent.setAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Save the expanded as the new currentPlaylist
                                    currentPlaylist = expandedPlaylist;
                                    // Only send the expanded playlist ID
                                    broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                    // Broadcast the playlist has been expanded
                                    sendBroadcast(broadcastIntent);

                                }

                                // If the caller is asking us to save the playlist after expanding
                                if (saveAfterExpand) {
                                    // Save the playlist to storage
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            }

                            // Otherwise the expand was unsuccessful
                            else {
                                // Tell everyone our expand failed
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                // Broadcast the error
                                broadcastError(null, id);
                            }
                        }

                    }

                    // Otherwise the currentPlaylist hasn't been set to anything yet
                    else {

                        // Tell everyone our expand failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast the error
                        broadcastError(null, null);

                    }

                }

                // Otherwise, nope that's not it...
                else {

                    // If the caller requested a playlist save...
                    if ("com.selrofen.app.Audio74200.PlaylistManager.action.SAVE".equals(action)) {

                        // Tell everyone we started a save
                        setStatus(PlaylistStatus.SAVING);

                        // Start the playlist save
                        savePlaylist(currentPlaylist, intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME"));

                    }

                    // Otherwise, nope that's not it...
                    else {

                        // Cancel requests are handled in onStartCommand
                        if ("com.selrofen.app.Audio74200.PlaylistManager.action.CANCEL".equals(action)) {
                            // Really, nothing to do
                        }

                    }

                }

            }

        }
    }

    /**
     * This runs on the main thread as each intent arrives, before super queues it, so a CANCEL
     * takes effect while earlier work is still running. The CANCEL intent is still queued and
     * later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the caller would like to cancel...
        if (intent != null && "com.selrofen.app.Audio74200.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // Flag the cancellation so onHandleIntent reports it
            cancelled = true;

            // Cancel the load or save operation
            if (store != null) store.state = TaskState.CANCELLED;

            if (expander != null) expander.cancel();

            // Stop the service
            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

}
