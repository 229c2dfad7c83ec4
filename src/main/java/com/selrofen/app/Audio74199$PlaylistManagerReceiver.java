/*
 * Installs playlists that Audio74199_PlaylistManager has loaded or expanded into the activity and,
 * when suitable, into the audio service. A failed load starts an expansion through expandPlaylist.
 * Expansion results and ERROR_EXPANDING hide the progress indicator. The playlist arrives through
 * the manager's static current playlist rather than the intent, and is given the repeat and
 * shuffle modes stored in the activity's preferences before being handed on.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74199$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio74199 activity;

    public Audio74199$PlaylistManagerReceiver(Audio74199 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean needSyncPlaylists = true;
            // Decided before activity.playlist is replaced. It stays true only when the service
            // exists and either has no playlist or holds the same playlist as the old one, so a
            // service holding some other playlist is not switched.
            if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                needSyncPlaylists = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            // A null current playlist leaves the activity and service untouched.
            Playlist pl = Audio74199_PlaylistManager.getCurrentPlaylist();
            if(pl != null) {
                this.activity.playlist = pl;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                this.activity.updateIndicators();
                // Of the two installing branches, only this one calls savePlaylist.
                this.activity.savePlaylist();
                if(needSyncPlaylists) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                this.activity.refreshControls();
                // refreshControls does not start blinking, so a service paused on this playlist
                // needs it restarted here.
                if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.startTimeBlinking();
                }
            }
        }
        else if("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expandPlaylist shows progress; the PLAYLIST_EXPANDED branch or ERROR_EXPANDING later
            // hides it.
            this.activity.expandPlaylist();
        }
        else if("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean needSyncPlaylists = true;
            if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                needSyncPlaylists = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist pl = Audio74199_PlaylistManager.getCurrentPlaylist();
            if(pl != null) {
                this.activity.playlist = pl;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                this.activity.updateIndicators();
                if(needSyncPlaylists) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }

            // Progress is hidden even when no playlist came back.
            this.activity.hideProgress();
        }
        else if("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        }
        else if("com.selrofen.app.Audio74199.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.STATUS");
            if(statusName != null) {
                // valueOf throws for a name with no PlaylistStatus constant. Only ERROR_EXPANDING
                // hides progress; other statuses change nothing.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch(status) {
                    case ERROR_EXPANDING: {
                        this.activity.hideProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
