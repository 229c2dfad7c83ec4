/*
 * Reacts to the playlist manager's broadcasts by installing the loaded or expanded playlist in the
 * activity and, when the service was on the same list, in the service too. The new list comes from
 * the manager's static current playlist, not from the intent, and it takes over the repeat and
 * shuffle modes the activity has stored. A failed load starts an expansion. The end of an
 * expansion, or an expansion error, hides the refresh progress.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65453$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio65453 activity;

    public Audio65453$PlaylistManagerReceiver(Audio65453 audio65453) {
        super();
        activity = audio65453;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Stays true only when a bound service holds no playlist or holds the same one as the
        // activity. A missing service or a different list clears it, which also keeps the later
        // service calls off a null service.
        boolean wasOnTop = true;
        RepeatMode savedRepeatMode;
        PlaylistMode savedPlaylistMode;
        Playlist newPlaylist;
        if("com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(activity.audioService == null || activity.audioService.getPlaylist() != null &&
                    !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                wasOnTop = false;
            }

            savedRepeatMode = activity.getRepeatMode();
            savedPlaylistMode = activity.getPlaylistMode();
            // A null list skips the whole update.
            newPlaylist = Audio65453_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                activity.playlist = newPlaylist;
                // Modes are read before the swap so the stored repeat and shuffle choices override
                // whatever the new list object carries.
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setPlaylistMode(savedPlaylistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                // Only the load path saves again. The expand request already asks the manager to
                // save after expanding.
                activity.savePlaylist();

                if(wasOnTop) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                // updateSeekBar enables the bar only when the service plays this list. A paused
                // track then restarts the clock blinking.
                activity.updateSeekBar();
                if(activity.audioService != null && activity.isPlayingCurrentPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    activity.startTimeBlinking();
                }
            }
        }
        else if("com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        }
        else if("com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(activity.audioService == null || activity.audioService.getPlaylist() != null &&
                    !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                wasOnTop = false;
            }

            savedRepeatMode = activity.getRepeatMode();
            savedPlaylistMode = activity.getPlaylistMode();
            newPlaylist = Audio65453_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setPlaylistMode(savedPlaylistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                if(wasOnTop) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs whether or not a playlist arrived, so the progress indicator is cleared at the
            // end of every expansion.
            activity.hideRefreshProgress();
        }
        else if("com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if("com.selrofen.app.Audio65453.PlaylistManager.broadcast.ERROR".equals(action)) {

            String status = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.STATUS");
            if(status != null) {
                // Only ERROR_EXPANDING is acted on. A status name that is not a PlaylistStatus
                // makes valueOf throw.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch(playlistStatus) {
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
