/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time, and announces
 * each result with a broadcast. A LOAD intent reads a file through PlaylistStorage and rejects
 * copies that are too old. An EXPAND intent turns the static current playlist into a new one built
 * by PlaylistExpander from four string-array resources. A SAVE intent writes that playlist to a
 * file. The status of each step is committed to a private preferences file that static helpers
 * read, and a CANCEL intent acts at once in onStartCommand by setting a flag and cancelling
 * whichever storage or expander task is live.
 */
package com.selrofen.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74198_PlaylistManager extends IntentService {

    /**
     * The expander from the latest EXPAND, kept in a field so that the main-thread cancel paths
     * can stop it; it is never cleared, and a later LOAD still checks its cancelled state.
     */
    private volatile PlaylistExpander expander;
    /**
     * The storage task of the most recent load or save; each job replaces it, and the cancel paths
     * reach it through this field.
     */
    private volatile PlaylistStorage playlistFile;
    /**
     * Raised by a CANCEL intent and never lowered in this class, so any later LOAD or EXPAND in
     * this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last status passed to setStatus, read by broadcastError and onDestroy without a
     * preferences lookup; it starts as UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances and by callers through the static accessors; LOAD and EXPAND replace
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio74198_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread that runs onHandleIntent.
        super("Audio74198_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back the playlist only if the file is found, loads without failing and is no older
     * than maxAgeMillisecs; in every other case it returns null and setStatus records the cause.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistFile = new PlaylistStorage();
        if (playlistFile != null) {
            try {
                // The time is captured before load, so a slow read does not make the file seem
                // older.
                long thisTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If storage was cancelled, nothing is read and the status stays LOADING; a
                // failed read is ERROR_LOADING.
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                    long lastModifiedAge = thisTime - playlistFile.timestamp;//remember: older files have smaller lastModified time
                    // For example, with the one-day default of 86,400,000 ms, a stamp 100,000,000
                    // ms before thisTime is over the limit and so is STALE. A stamp later than
                    // thisTime gives a negative age and is STALE too. A maxAge of zero or less
                    // skips the check.
                    if ((maxAgeMillisecs > 0) && ((lastModifiedAge < 0) || (lastModifiedAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The contents are parsed only in this branch, never for a stale file.
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets the status that setStatus committed and can be used from any component with a context;
     * it returns UNKNOWN while nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences name has to match the one in setStatus for these reads to see its
        // writes.
        SharedPreferences prefs = context.getSharedPreferences("com.selrofen.app.Audio74198.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio74198_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and announces PLAYLIST_SAVED. A null playlist, a null or empty filename,
     * or a write IOException leads to ERROR_SAVING and an error broadcast, which includes the
     * filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is also set here because EXPAND calls this method directly, without going
            // through the SAVE handler.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    // The status becomes SAVED before the broadcast, so a receiver that calls
                    // readStatus sees the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    ok = false;
                }
            } else {
                return;
            }
        } else {
            ok = false;
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and the preference together; commit is synchronous, so the value is stored
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.Audio74198.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with the status field as the reason, so setStatus must run first; filename
     * and playlistId go in only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrofen.app.Audio74198.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers check the stored status rather than the field, so callers need no handle on
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its storage task; a pending or running load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrofen.app.Audio74198.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86,400,000 ms is one day; zero or a negative value
                // sent by the caller turns the staleness check off.
                long maxAge = intent.getLongExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename is rejected before storage is touched and is reported
                // as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Treated as cancelled if CANCEL arrived, storage was cancelled, or an
                    // expander from an earlier EXPAND was cancelled.
                    if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (result != null) {
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated ahead of PLAYLIST_LOADED, so a
                                // receiver reading getCurrentPlaylist gets the new playlist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // When nothing loaded and nothing was cancelled, this broadcast
                            // carries the status that loadPlaylist left, such as STALE or
                            // NOT_FOUND, to explain the failure.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This overwrites the status from loadPlaylist, and any playlist that was
                        // read is discarded while currentPlaylist stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if ("com.selrofen.app.Audio74198.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expands whatever playlist LOAD, an earlier EXPAND or setCurrentPlaylist
                    // left; without one, it reports ERROR_EXPANDING carrying no id.
                    Playlist playlistToExpand = currentPlaylist;
                    Playlist newPlaylist = null;
                    if (playlistToExpand != null) {
                        final String playlistId = playlistToExpand.getId();
                        // Each resource id falls back to 0 when its extra is missing and is later
                        // passed to getStringArray.
                        final int filesResId = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descrsResId = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME");
                        // An empty filename means no save whatever the flag says; a null filename
                        // still reads the flag, and savePlaylist then answers with ERROR_SAVING.
                        boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // A CANCEL received earlier ends the job before any resources are loaded.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.getId());
                            return;
                        } else {
                            if (playlistToExpand != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    // The field is assigned before the build, so a CANCEL that
                                    // comes in during the build can find the expander through
                                    // onStartCommand.
                                    expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
                                    if (expander != null) {
                                        // A cancel since the check above found no expander to stop.
                                        if (cancelled) {
                                            expander.cancel();
                                        }
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descrs = resources.getStringArray(descrsResId);
                                        final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                        // Carries over the title, description, artist and genre of
                                        // the old playlist and adds tracks from the four arrays;
                                        // the constructor supplies the id and name.
                                        newPlaylist = expander.setTitle(playlistToExpand.getTitle())
                                                .setDescription(playlistToExpand.getDescription())
                                                .setArtist(playlistToExpand.getArtist())
                                                .setGenre(playlistToExpand.getGenre())
                                                .withTracks(files, titles, descrs, trackTypeStrings)
                                                .build();
                                    }
                                }
                            }
                        }
                        // Cancellation takes precedence over the result, so a playlist built after
                        // a cancel is never published.
                        if ((expander != null) && (expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist becomes current before PLAYLIST_EXPANDED goes
                                // out, and its id travels in the broadcast.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save happens inside the same job, so the status moves from
                                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // Reached when build gave back null and no cancel was seen.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("com.selrofen.app.Audio74198.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVE stores the static current playlist; with none set, savePlaylist reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME"));
                } else if ("com.selrofen.app.Audio74198.PlaylistManager.action.CANCEL".equals(action)) {
                    //do nothing
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread the moment the intent is delivered, before earlier queued
        // intents have finished, so a cancel acts here rather than waiting in the queue.
        if ((intent != null) && "com.selrofen.app.Audio74198.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                // Together with the expander below, this signals a task that may be mid-run; the
                // flag covers jobs that have not created one yet.
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop, which brings onDestroy and its cancellation of
            // pending or running tasks.
            stopSelf();
        }
        // super queues the CANCEL intent as for any start, and the CANCEL branch in onHandleIntent
        // then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
