package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists delivered by the playlist manager and handles its expansion results and
 * errors.
 */
public class Audio74201$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio74201 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the activity whose playlist is updated
	 */
	public Audio74201$PlaylistManagerReceiver(Audio74201 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the local playlist is replaced: true when the service has no
			// playlist, or holds the same playlist as the old local one.
			boolean replacePlaylist = false;
			if (activity.audioService != null) {
				Playlist audioServicePlaylist = activity.audioService.getPlaylist();
				if (audioServicePlaylist != null) {
					replacePlaylist = audioServicePlaylist.isSamePlaylist(activity.playlist);
				} else {
					replacePlaylist = true;
				}
			}

			// GET THE CURRENT REPEAT MODE
			// GET THE CURRENT SHUFFLE MODE
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// REPLACE THE PLAYLIST
			Playlist loadedPlaylist = Audio74201_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;

				// UPDATE THE REPEAT MODE
				activity.playlist.setRepeatMode(repeatMode);

				// UPDATE THE SHUFFLE MODE
				activity.playlist.setPlaylistMode(playlistMode);

				Audio74201.syncServicePlaylist(activity, activity.playlist);

				// UPDATE THE LISTING
				Audio74201.updateListAdapterOf(activity, activity.getListView());

				// SHOW THE SHUFFLE AND REPEAT MODES
				Audio74201.updateModeIndicators(activity);

				// SAVE THE UPDATED LIST
				activity.savePlaylist();

				// IF THE CURRENTLY PLAYING IS THE SAME PLAYLIST JUST
				// UPDATED
				if (replacePlaylist) {
					// replacePlaylist can only be true when audioService was non-null above.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				// RESET THE PLAYER CONTROLS
				activity.updateSeekBar();
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					Audio74201.startTimeBlinking(activity);
				}
			}
		} else if ("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// Nothing usable in the cache, so the playlist is built again from resources.
			activity.expandPlaylist();
		} else if ("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean replacePlaylist = false;
			if (activity.audioService != null) {
				Playlist audioServicePlaylist = activity.audioService.getPlaylist();
				if (audioServicePlaylist != null) {
					replacePlaylist = audioServicePlaylist.isSamePlaylist(activity.playlist);
				} else {
					replacePlaylist = true;
				}
			}

			// GET THE CURRENT REPEAT MODE
			// GET THE CURRENT SHUFFLE MODE
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// REPLACE THE PLAYLIST
			Playlist expandedPlaylist = Audio74201_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;

				// UPDATE THE REPEAT MODE
				activity.playlist.setRepeatMode(repeatMode);

				// UPDATE THE SHUFFLE MODE
				activity.playlist.setPlaylistMode(playlistMode);

				Audio74201.syncServicePlaylist(activity, activity.playlist);

				// UPDATE THE LISTING
				Audio74201.updateListAdapterOf(activity, activity.getListView());

				// SHOW THE SHUFFLE AND REPEAT MODES
				Audio74201.updateModeIndicators(activity);

				// IF THE CURRENTLY PLAYING IS THE SAME PLAYLIST JUST
				// UPDATED
				if (replacePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// The spinner is hidden even when the manager delivered no playlist.
			activity.hideRefreshProgress();
		} else if ("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.selrofen.app.Audio74201.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent
					.getStringExtra("com.selrofen.app.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on an unknown status name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
