/*
 * Loads, expands and saves a single playlist in the background and tells other components how far
 * each request got. A load reads the named file through a fresh storage task, rejects it when it
 * is too old, and on success places it in the static current playlist. An expand builds a new
 * playlist from that current one plus four string-array resources, and can save the result. A save
 * writes the current playlist to a file. The static current playlist is the only hand-off between
 * requests and receivers, so a load or setCurrentPlaylist must come before an expand or a save,
 * and each status is written before its broadcast goes out.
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
 * Handles load, expand, save and cancel requests one at a time on the worker thread. Cancel is the
 * exception: onStartCommand acts on it at once. Progress is published twice, as a status in shared
 * preferences and as broadcasts in the default category.
 */
public class Audio65453_PlaylistManager extends IntentService {

	// ///////////////////////////////////////////////
	// CONSTANTS
	// ///////////////////////////////////////////////

	private static final String STATUS_PREFERENCES = "com.selrofen.app.Audio65453.PlaylistManager";
	/**
	 * The status is stored under this key so the static helpers can read it from any context
	 * without holding this service.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * onHandleIntent dispatches on these request actions, and onStartCommand also checks for
	 * CANCEL before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.selrofen.app.Audio65453.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selrofen.app.Audio65453.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selrofen.app.Audio65453.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selrofen.app.Audio65453.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so a receiver's intent filter must list that category
	 * or the broadcast will not match it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for every failure and every cancel; the status name in EXTRA_STATUS is what tells them
	 * apart.
	 */
	private static final String BROADCAST_ERROR = "com.selrofen.app.Audio65453.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys omit the class-specific segment that the actions and preference file carry, so
	 * senders use the same keys for either manager.
	 */
	private static final String EXTRA_FILENAME = "com.selrofen.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.selrofen.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selrofen.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of the four string arrays that an expand request reads; nothing else reads them.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.selrofen.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only by expand, and it is ignored when the filename is empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// ///////////////////////////////////////////////
	// MEMBER VARIABLES
	// ///////////////////////////////////////////////

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * works on the worker thread.
	 */
	private volatile PlaylistStorage storage;
	/**
	 * Published in a field so that onDestroy and a cancel on the main thread can reach the
	 * expander that is running.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Checked after a load and twice during an expand, so a cancel that arrives between those
	 * steps is still noticed.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives this service instance. It is replaced only after a successful load or
	 * expand; a stale or failed load leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	
	// ///////////////////////////////////////////////
	// PUBLIC (INTENT-APPLICABLE) METHODS
	// and BROADCAST AWARENESS
	// ///////////////////////////////////////////////

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components choose the playlist that a later expand or save request will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Only the in-progress states count. For example, EXPANDED or SAVED gives false, and so
		// does UNKNOWN before anything has been written.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				String value = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a stored name that is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(value);
			}
		}
		
		return result;
	}

	// ///////////////////////////////////////////////
	// PRIVATE METHODS
	// ///////////////////////////////////////////////
	
	public Audio65453_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio65453_PlaylistManager");
	}

	/**
	 * Returns null unless the stored playlist is no older than maxAgeInMillis. A value of 0 or
	 * below turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		// Every load gets a new storage task, and it is stored in the field before it runs so that
		// a cancel can mark it.
		Playlist result = null;

		// create our storage helper and load it
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the age.
				final long timestamp = System.currentTimeMillis();

				// Failures come back either as the storage's failed flag or as the exceptions
				// caught below.
				storage.load(this, filename);
				// A cancelled load leaves the status at LOADING, and onHandleIntent then turns it
				// into CANCELLED_LOADING.
				if (storage.isCancelled()) {
					// loading was cancelled, do nothing at this point
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// calculate the difference between our timestamp and the
					// one stored
					long diff = timestamp - storage.timestamp;

					// A negative diff means the stored timestamp is ahead of the clock, which also
					// counts as stale. Example: maxAge 86400000 with the file saved 90000000 ms
					// ago gives diff 90000000, so STALE and null.
					if (maxAgeInMillis > 0
							&& (diff < 0 || diff > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reached when the age check is off or the file is young enough. For
						// example, maxAge 86400000 with diff 3600000 reads the playlist and sets
						// FRESH.
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file sets its own status without logging, so receivers can tell it
				// apart from an unreadable one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// Starts as a failure; only a completed write followed by its broadcast clears it.
		boolean error = true;

		// No playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Also marks a save that follows an expand, so onDestroy leaves this write alone.
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a storage task kept in the field, where a cancel in
			// onStartCommand can mark it.
			storage = new PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
					// broadcastError(filename, null) call below
				}
			}
		}
			
		// Reached both for bad arguments and for a failed write; the error broadcast carries the
		// filename when there is one.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// ///////////////////////////////////////////////
	// STATUS CHANGES
	// ///////////////////////////////////////////////

	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		this.status = status;

		// The field copy serves broadcastError and onDestroy in this instance, while the
		// preference copy serves readStatus in other components.
		SharedPreferences settings = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	// ///////////////////////////////////////////////
	// BROADCAST ERROR METHOD
	// ///////////////////////////////////////////////	
	
	private void broadcastError(String filename, String playlistId) {

		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status last set, so callers set the error or cancel status before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		// Expand errors pass only the playlist id, while load and save errors pass only the
		// filename; a null value is left out of the intent.
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	// ///////////////////////////////////////////////
	// CREATE AND DESTROY
	// ///////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// While SAVING, the storage task is not cancelled, so a write in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING, the storage task is left running. The expander check
			// below still runs in every case.
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					// onHandleIntent checks storage.isCancelled() after loadPlaylist returns and
					// reports CANCELLED_LOADING.
					storage.state = TaskState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	// ///////////////////////////////////////////////
	// INTENT SERVICE
	// ///////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent) {

		// filter the intent
		if (intent != null) {
			// The worker thread handles one request to completion before it delivers the next
			// queued intent.
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { // load playlist instance

				// Set before the filename check, so a load with no filename moves straight from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Without the extra, the playlist may be up to 24 hours old.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A caller can pass 0 or a negative value to accept a file of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename never touches storage and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// cancelled stays set for the rest of this service instance, so any load after
					// a cancel reports CANCELLED_LOADING.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status lets receivers tell a stale file from a missing or unreadable
						// one.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The broadcast carries only the filename, so receivers get the playlist
						// through getCurrentPlaylist. It is set before sending so it is ready when
						// they run.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Set before the current playlist is read, so a missing playlist moves straight
				// from EXPANDING to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// An expand needs a current playlist from an earlier load, expand or
				// setCurrentPlaylist.
				final Playlist originalPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (originalPlaylist != null) {
					// Kept for the error broadcasts below, so receivers know which playlist
					// failed.
					playlistId = originalPlaylist.getId();
					// All four ids must be supplied, since 0 is never a valid resource id and
					// getStringArray throws for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cleared only by a cancelled expander or by a built playlist.
					boolean error = true;

					// A cancel that arrived before this point returns before any expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());
						return;
					} else if (originalPlaylist != null) {
						Resources myResources = getResources();
						if (myResources != null) {
							expander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getName());
							if (expander != null) {
								// A cancel since the check above found no expander to stop.
								if (cancelled) {
									expander.cancel();
								}
								final String[] files = myResources.getStringArray(filesResId);
								final String[] titles = myResources.getStringArray(titlesResId);
								final String[] descriptions = myResources.getStringArray(descriptionsResId);
								final String[] trackTypes = myResources.getStringArray(trackTypesResId);
								// A null result from build() falls through to ERROR_EXPANDING
								// below.
								playlist = expander
										.setTitle(originalPlaylist.getTitle())
										.setDescription(originalPlaylist.getDescription())
										.setArtist(originalPlaylist.getArtist())
										.setGenre(originalPlaylist.getGenre())
										.withTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The cancel is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						error = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						error = false;
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(i);
						}
						// Saving runs after EXPANDED is broadcast, so receivers get EXPANDED first
						// and then SAVED or an error.
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
							// expand and save the stored status ends on one of those values, not
							// on EXPANDED.
							savePlaylist(playlist, filename);
						}
					} else {
						error = true;
					}

					if (error) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the broadcast carries
					// neither an id nor a filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
					// Note: nothing to do (handled in onStartCommand if cancelled == true)
			} else if (ACTION_SAVE.equals(action)) {
				// Set before saving so onDestroy leaves the storage task running.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whichever playlist is current at this moment, which may come from the last
				// load, the last expand or setCurrentPlaylist.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null playlist, or a missing or empty filename, ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else {
				// unknown action can't deal with it
			}
		} // else ignored
	} // END onHandleIntent

	// ///////////////////////////////////////////////
	// SERVICE START COMMAND
	// ///////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel is acted on here because onStartCommand runs on the main thread at once. A queued
		// intent would only reach onHandleIntent after the current job finishes.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) { // cancel
				// Never reset to false, and read by the worker thread after a load and at the
				// start of an expand.
				cancelled = true;
				if (storage != null) {
					// Unlike in onDestroy, the storage task is marked here even while it is
					// saving.
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The flags are set before stopSelf so onDestroy and the running job see them.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
} // END PlaylistManager
