/*
 * Reacts to the playlist manager's broadcasts for this screen. When a playlist has been loaded or
 * expanded, it takes the manager's current playlist and gives it the repeat and shuffle modes from
 * preferences. It then syncs that playlist with the playback service, redraws the list and the
 * mode icons, and hands the playlist to the service unless the service holds another list. A
 * report of no saved playlist falls back to expanding the bundled one, and the refresh spinner is
 * hidden when an expansion ends or fails.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74204$PlaylistManagerReceiver extends BroadcastReceiver {
   final Audio74204 activity;

   public Audio74204$PlaylistManagerReceiver(Audio74204 audio) {
      this.activity = audio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Cleared when the service is unbound or holds a different playlist. The service is
      // therefore told about the new list only when it holds no playlist or already holds this
      // one.
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Reads as: no service, or a service whose non-null playlist is not this activity's
         // current playlist. A service with no playlist still gets updated. The comparison uses
         // the activity's playlist from before the swap below.
         if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
            updateService = false;
         }

         // Both modes are read before the playlist is replaced, so the stored choices overwrite
         // whatever the loaded file carried.
         RepeatMode repeatMode = this.activity.getRepeatMode();
         PlaylistMode playlistMode = this.activity.getPlaylistMode();
         // The manager passes the playlist through a static slot. A null result skips every step
         // that follows.
         Playlist loaded = Audio74204_PlaylistManager.getCurrentPlaylist();
         if (loaded != null) {
            this.activity.playlist = loaded;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlaylistMode(playlistMode);
            // syncServicePlaylist may already give this playlist to the service, but it returns
            // early when the service holds a different list.
            Audio74204.syncServicePlaylist(this.activity, this.activity.playlist);
            Audio74204.refreshListOf(this.activity, this.activity.getListView());
            Audio74204.updateModeIndicators(this.activity);
            // Only the load path writes the playlist back through the manager. The expand request
            // sent by expandPlaylist already carries SAVE_AFTER_EXPANDING.
            this.activity.savePlaylistState();
            if (updateService) {
               // updateService can only still be true when audioService was non-null at the check
               // above.
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }

            this.activity.refreshSeekBar();
            // A paused service blinks its time label, so the blink is started after the refresh
            // above.
            if (this.activity.audioService != null && this.activity.isCurrentPlaylistPlaying() && this.activity.audioService.getState() == PlayerState.Paused) {
               Audio74204.startTimeBlinking(this.activity);
            }
         }
      } else if ("com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // When the manager reports no saved playlist, the bundled playlist is rebuilt from its
         // resource arrays.
         this.activity.expandPlaylist();
      } else if ("com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
            updateService = false;
         }

         RepeatMode repeatMode = this.activity.getRepeatMode();
         PlaylistMode playlistMode = this.activity.getPlaylistMode();
         Playlist expanded = Audio74204_PlaylistManager.getCurrentPlaylist();
         if (expanded != null) {
            this.activity.playlist = expanded;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlaylistMode(playlistMode);
            Audio74204.syncServicePlaylist(this.activity, this.activity.playlist);
            Audio74204.refreshListOf(this.activity, this.activity.getListView());
            Audio74204.updateModeIndicators(this.activity);
            if (updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }
         }

         // This runs even when the manager gave no playlist, so the spinner is hidden after every
         // expand result.
         this.activity.hideRefreshSpinner();
      } else if (!"com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.selrofen.app.Audio74204.PlaylistManager.broadcast.ERROR".equals(action)) {
         String statusName = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.STATUS");
         if (statusName != null) {
            // valueOf throws IllegalArgumentException for a status string that names no
            // PlaylistStatus constant.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status) {
               // Only an expansion error hides the spinner. Every other status is ignored.
               case ERROR_EXPANDING:
                  this.activity.hideRefreshSpinner();
                  break;
               default:
                  break;
            }
         }
      }
   }
}
