package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3 implements ServiceConnection {

    final Audio74202 activity;

    PlaybackServiceConnection3(Audio74202 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder, so this works only for a service in the same process
        // that returns that type.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio74202.refreshPlaybackState();
        if(activity.audioService.getState() == PlayerState.Paused)
            Audio74202.showPausedState(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist pl = activity.audioService.getPlaylist();
            if(pl != null && pl.size() != 0)
            {
                // With matching tracks, the service's Playlist object is adopted so activity,
                // service and adapter share one instance; differing tracks leave both playlists as
                // they are.
                if(activity.playlist.hasSameTracks(pl))
                {
                    activity.playlist = pl;
                    activity.audioService.playlistChanged();
                    activity.audioService.applyOptions(Audio74202.getPlaybackOptions());
                    Audio74202.getPlaybackOptions();
                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(pl);
                }
            } else
            {
                // An empty or missing service playlist is replaced by the activity's.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.playlistChanged();
                activity.audioService.applyOptions(Audio74202.getPlaybackOptions());
            }
            Audio74202.getPlaybackOptions();
            // A pending playlist is loaded and played only after the service playlist is settled.
            if(activity.playlistPending)
            {
                Audio74202.loadPendingPlaylist(activity);
                Audio74202.playPendingTrack(activity);
            }
        }
        Audio74202.refreshViews(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
