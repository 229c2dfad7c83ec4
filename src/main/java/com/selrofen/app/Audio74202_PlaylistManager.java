/*
 * Runs playlist work as a queued background service. A LOAD intent reads a playlist file through
 * PlaylistStorage and rejects it when it is older than a maximum age. An EXPAND intent rebuilds
 * the shared current playlist with track arrays from resources through PlaylistExpander and may
 * then save it, and a SAVE intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static query methods, and results and failures go out as broadcasts. A CANCEL
 * intent is handled in onStartCommand, ahead of the queue, by flagging the service and the running
 * storage or expander, then stopping the service.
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
 * IntentService hands each intent to onHandleIntent one at a time on a worker thread, while
 * onStartCommand runs on the main thread; the volatile fields are read and written across those
 * two threads.
 */
public class Audio74202_PlaylistManager extends IntentService{
    
    /**
     * Holds the storage of the most recent load or save; it is replaced by each and left set
     * afterwards, so a CANCEL or onDestroy can mark it cancelled.
     */
    private volatile PlaylistStorage playlistStorage;
    /**
     * Set only by EXPAND, but LOAD checks it too, so an expander cancelled earlier also makes a
     * later load count as cancelled.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL in onStartCommand and never reset by this class.
     */
    private volatile boolean cancelled; // true if service is stopping
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, and onDestroy uses it to leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives each service instance; replaced only by a successful load or expand,
     * or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // only one playlist supported
    
    
    public Audio74202_PlaylistManager() {
        super("Audio74202_PlaylistManager");
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. Status is
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, and stays unchanged after a cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.playlistStorage = new PlaylistStorage();
        
        if (this.playlistStorage != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // load began, not when it ended.
                long dateTimeStart = System.currentTimeMillis();
                // The outcome is read back through isCancelled and isFailed after this returns; a
                // missing file instead arrives as FileNotFoundException.
                playlistStorage.load(this, filename);
                
                if (!(playlistStorage.isCancelled() || playlistStorage.isFailed())) {
                    // not cancelled and no errors
                    // reject play list if max age exceeded
                    
                    long timeDiff = dateTimeStart - playlistStorage.timestamp;
                    
                    // A max age of zero or less turns off the age check. A timestamp in the
                    // future (negative difference) is also stale. With a stored time 2 hours back,
                    // 7200000 is not more than 86400000, so the playlist is fresh.
                    if ((maxAgeMillisecs > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMillisecs))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // load didn't error or cancelled
                        result = playlistStorage.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStorage.isFailed()) {
                    // A cancelled load matches neither branch and leaves the status at LOADING,
                    // which onHandleIntent then replaces with CANCELLED_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, its superclass, so a missing file is told apart from
                // other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    
    // read state of the current (or most recent) service from shared preferences
    static PlaylistStatus readStatus(ContextWrapper p) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in setStatus, or readers would only ever see
        // UNKNOWN.
        SharedPreferences sp = p.getSharedPreferences("com.selrofen.app.Audio74202.PlaylistManager", MODE_PRIVATE);
        
        if ((sp != null) && sp.contains("STATUS")) {
            // The default given to getString is not reached, because contains was checked first.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    
    static void setCurrentPlaylist(Playlist pl) {
        // replace the current playlist
        currentPlaylist = pl;
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is refused without creating storage and
        // reported as ERROR_SAVING with the filename, which may be null.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is set again here because EXPAND reaches this method with the status at
            // EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStorage = new PlaylistStorage(playlist);
            
            if (playlistStorage != null) {
                try {
                    playlistStorage.write(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees the final state.
                    this.setStatus(PlaylistStatus.SAVED);
                    
                    Intent afterSaving = new Intent();
                    afterSaving.setAction("com.selrofen.app.Audio74202.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    afterSaving.addCategory(Intent.CATEGORY_DEFAULT);
                    afterSaving.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                    
                    sendBroadcast(afterSaving);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            } // created playlistStorage
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    
    // record the status
    // uses shared preferences to store the status persistently
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it to fill its STATUS extra.
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences("com.selrofen.app.Audio74202.PlaylistManager", MODE_PRIVATE);
        
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit writes synchronously, so the value is stored before the caller goes on to
                // broadcast.
                e.commit();
            }
        }
    }
    

    private void broadcastError(String filename, String plId) {
        Intent b = new Intent();
        b.setAction("com.selrofen.app.Audio74202.PlaylistManager.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so this extra carries the state that caused the
        // error.
        b.putExtra("com.selrofen.app.PlaylistManager.extra.STATUS", this.status.name());
        
        if (filename != null) {
            b.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (plId != null) {
            b.putExtra("com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID", plId);
        }

        this.sendBroadcast(b);
    }

    
    static boolean isExpanding(ContextWrapper p) {
        // Reads the persisted value, so it reflects the most recent run even when no service
        // instance exists.
        return readStatus(p) == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper p) {
        PlaylistStatus c = readStatus(p);
        return (c == PlaylistStatus.LOADING) ||
                (c == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper p) {
        PlaylistStatus c = readStatus(p);
        return (c == PlaylistStatus.SAVING) ||
                (c == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate(){
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
        // cancel any loading or expanding
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStorage != null) && (playlistStorage.isRunning() || playlistStorage.isPending())) {
                playlistStorage.state = TaskState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    

    // process the action in the intent
    @Override
    protected void onHandleIntent(Intent i) {
        // Only EXPAND sets this, and only when the filename is not empty and SAVE_AFTER_EXPANDING
        // is true.
        boolean saveAfterExpanding = false;
        
        if (i != null) {
            final String action = i.getAction();
            
            // load the playlist from a file
            if ("com.selrofen.app.Audio74202.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true
                // while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME");
                // Default max age is 86400000 ms, 24 hours; zero or a negative value turns the age
                // check off in loadPlaylist.
                long maxAgeMillisecs = i.getLongExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist result = this.loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Any cancel flag overrides the result: a playlist that was read is dropped
                    // and not made current.
                    if (!(this.cancelled ||
                            ((playlistStorage != null) && playlistStorage.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))) {
                        // broadcast if playlist was loaded and not cancelled in the middle
                        
                        if (result != null) {
                            // send a notification that the action is complete
                            if (null != result) {
                                Intent b = new Intent();
                                b.setAction("com.selrofen.app.Audio74202.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist becomes current before the broadcast, so a
                                // receiver calling getCurrentPlaylist sees it.
                                currentPlaylist = result;
                                b.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(b);
                            }
                        } else {
                            Intent b = new Intent();
                            b.setAction("com.selrofen.app.Audio74202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            b.putExtra("com.selrofen.app.PlaylistManager.extra.STATUS", this.status.name());
                            b.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(b);
                        }
                    } else { // cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once, without creating storage.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }            
            
            // expand the current playlist with data from resources
            else if ("com.selrofen.app.Audio74202.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                Playlist result = null;
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist currentList = currentPlaylist;
                String plId = null;
                
                if (currentList != null) {
                    // expand the current list, retain all other attributes
                    plId = currentList.getId();
                    
                    final int filesResId = i.getIntExtra("com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = i.getIntExtra("com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = i.getIntExtra("com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = i.getIntExtra("com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = i.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; savePlaylist then refuses it
                    // and records ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && i.getBooleanExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A CANCEL that arrived before this point ends the intent with
                    // CANCELLED_EXPANDING and the playlist id, before any expander exists.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentList.getId());
                        return;
                    } else {
                        // result is null except if this code is successful
                        
                        if (currentList != null) {
                            Resources r = this.getResources();
                            
                            if (r != null) {
                                // create an expander from the current playlist
                                this.playlistExpander = new PlaylistExpander(currentList.getId(), currentList.getName());
                                
                                if (playlistExpander != null) {
                                    // A cancel since the check above found no expander to stop.
                                    if (this.cancelled) {
                                        playlistExpander.cancel();
                                    }
                                    // get arrays of track files, titles, descriptions, types from resources
                                    final String[] files = r.getStringArray(filesResId);
                                    final String[] titles = r.getStringArray(titlesResId);
                                    final String[] descriptions = r.getStringArray(descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);
                                    
                                    // The new playlist takes its id and name from the constructor,
                                    // copies title, description, artist and genre from the current
                                    // one, and takes its tracks from the four resource arrays.
                                    result = playlistExpander
                                                .setTitle(currentList.getTitle())
                                                .setDescription(currentList.getDescription())
                                                .setArtist(currentList.getArtist())
                                                .setGenre(currentList.getGenre())
                                                .withTracks(files, titles, descriptions, trackTypes)
                                                .build();
                                }
                            }
                        } // playlist expanded
                    } 
                    
                    // A cancelled expander overrides a built result: the result is discarded and
                    // the current playlist kept.
                    if ((this.playlistExpander != null) && playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, plId);
                    } else {
                        if (result != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            
                            if (result != null) {
                                Intent b = new Intent();
                                b.setAction("com.selrofen.app.Audio74202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before the broadcast, so
                                // receivers calling getCurrentPlaylist see it.
                                currentPlaylist = result;
                                b.putExtra("com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID", result.getId());
                                this.sendBroadcast(b);
                            }
                            
                            // Saving runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an ERROR broadcast.
                            if (saveAfterExpanding) {
                                this.savePlaylist(result, filename);
                            }
                        } else {
                            // expanding failed
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, plId);
                        }
                    }
                } // expanded a list
                else {  // currentList is null
                    // With no current playlist, plId is still null, so the error broadcast carries
                    // only the status.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, plId);
                }
            }

            // save current playlist to a file
            else if ("com.selrofen.app.Audio74202.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = i.getStringExtra("com.selrofen.app.PlaylistManager.extra.FILENAME");
                // Writes whatever the current playlist holds; if none was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            
            // cancelling is handled in onStartCommand
            else if ("com.selrofen.app.Audio74202.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    
    // called by other components to pass the action
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            
            // This runs on the main thread as the intent arrives, not after queued work, so it can
            // reach a load or expand already running in onHandleIntent.
            if ("com.selrofen.app.Audio74202.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                
                // stop loading playlist synchronously
                if (this.playlistStorage != null) {
                    this.playlistStorage.state = TaskState.CANCELLED;
                }
                
                // stop expanding playlist synchronously
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                
                // The resulting onDestroy repeats the cancel for any storage or expander still
                // running or pending.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent matches it and does
        // nothing.
        return super.onStartCommand(i, flags, startId);
    }
}
