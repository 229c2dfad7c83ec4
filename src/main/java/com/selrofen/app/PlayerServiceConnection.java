/*
 * Wires Audio74200 to the playback service once it is bound. It stores the service, syncs the seek
 * bar and time blinking, then reconciles playlists and starts any pending playback. If the service
 * holds no tracks, it takes the activity's playlist. If it holds the same playlist, the activity
 * and its adapter switch to the service's instance, and a different playlist is left as it is. A
 * disconnect clears only serviceBound; audioService keeps its reference.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection handler for the audio playback service.
 * 
 * On connection:
 * - Synchronizes UI with service state
 * - Hands the playlist to the service, or takes the service's playlist
 * - Refreshes playback order
 * - Handles pending auto-play
 * 
 * @see AudioService
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio74200 activity;
    
    PlayerServiceConnection(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startTimeBlinking();
        }
        
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            
            // Both reconciling branches turn auto-resume off.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else {
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's object makes the activity, the adapter and the service
                    // share one Playlist instance.
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            
            // The flag is served only when the activity has a playlist; otherwise it stays set. It
            // also starts track 0 when the service kept a different playlist.
            if (activity.pendingAutoPlay) {
                activity.playTrack(0);
                activity.pendingAutoPlay = false;
            }
        }
        
        // Runs on every connection, even when no playlist was reconciled.
        activity.refreshModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.serviceBound = false;
    }
}
