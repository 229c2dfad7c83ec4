/*
 * Handles the broadcasts that Audio74200_PlaylistManager sends for this screen. Both the loaded
 * and the expanded results take the manager's static current playlist and reapply the stored
 * repeat and shuffle modes. They then pass the list to the service through applyPlaylist, rebuild
 * the ListView and, when allowed, replace the service's play queue. A loaded list is also saved
 * again and refreshes the seek bar. A not-loaded result starts an expansion, whose own result
 * comes back here as PLAYLIST_EXPANDED. Both the expanded result and an ERROR_EXPANDING error hide
 * the refresh progress indicator.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74200$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio74200 activity;
    
    public Audio74200$PlaylistManagerReceiver(Audio74200 activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        if ("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            boolean refreshPlayQueue = true;
                
            // Decided against the old activity.playlist, before it is replaced below. The service
            // keeps its queue when unbound, or when its list fails isSamePlaylist() against the activity's
            // list.
            if ((activity.audioService == null) ||
                (activity.audioService.getPlaylist() != null && activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) == false))
            {   // Keep the service's playback queue when there is no service
                // or it uses a playlist of another type
                refreshPlayQueue = false;
            }
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            // The list is read from a static slot that is shared with expandPlaylist and
            // savePlaylist. A null value leaves the activity's list, views and service untouched.
            Playlist list = Audio74200_PlaylistManager.getCurrentPlaylist();
            
            if (list != null)
            {
                activity.playlist = list;
                // The modes come from preferences rather than from the loaded file, so the user's
                // latest shuffle and repeat choice survives a reload.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                
                activity.applyPlaylist(activity.playlist);
                activity.populateList(activity.getListView());
                activity.refreshModeIndicators();
                // savePlaylist publishes this same list again as the manager's current playlist
                // before it asks for a save.
                activity.savePlaylist();
                
                if (refreshPlayQueue == true)
                {   // Set up local playlist
                    // refreshPlayQueue can only still be true when audioService was non-null at
                    // the check above, so no null check is needed here.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                activity.updateSeekBar();
                
                // A paused player starts the time blink after updateSeekBar.
                if (activity.audioService != null && activity.isPlayingPlaylist() == true &&
                    (activity.audioService.getState() == PlayerState.Paused))
                    activity.startTimeBlinking();
            }
        }
        else if ("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Expansion rebuilds the list in the background; its result arrives as
            // PLAYLIST_EXPANDED in the branch below.
            activity.expandPlaylist();
        }
        else if ("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {   // Nothing to do
        }
        else if ("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // This follows the same rule as the loaded branch: the decision is made against the
            // old activity.playlist, before it is replaced.
            boolean refreshPlayQueue = true;
                
            if ((activity.audioService == null) ||
                (activity.audioService.getPlaylist() != null && activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) == false))
            {   // Keep the service's playback queue when there is no service
                // or it uses a playlist of another type
                refreshPlayQueue = false;
            }
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist list = Audio74200_PlaylistManager.getCurrentPlaylist();
            
            if (list != null)
            {
                activity.playlist = list;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                
                activity.applyPlaylist(activity.playlist);
                activity.populateList(activity.getListView());
                activity.refreshModeIndicators();
                
                if (refreshPlayQueue == true)
                {   // Set up local playlist
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            
            // This runs even when the manager has no list, so the spinner started by
            // showRefreshProgress is always cleared once expansion reports back.
            activity.hideRefreshProgress();
        }
        else if ("com.selrofen.app.Audio74200.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName = intent.getStringExtra("com.selrofen.app.PlaylistManager.extra.STATUS");
            
            if (statusName != null)
            {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an effect;
                // every other status is ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                
                switch (status)
                {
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
