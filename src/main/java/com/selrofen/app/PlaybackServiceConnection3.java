/*
 * Links the activity to the playback service and syncs the two playlists on connect. On connect it
 * stores the service, updates the seek bar and starts the blink ticker if the player is paused. It
 * then settles which playlist both sides use before any pending auto play runs and the shuffle and
 * repeat icons are refreshed.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3 implements ServiceConnection {

    final Audio74198 activity;

    PlaybackServiceConnection3(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if(activity.audioService.getState() == PlayerState.Paused)
            activity.blinkTicker.start();
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0)
            {
                // When the service already holds the same playlist, the activity adopts the
                // service's instance and hands it to the adapter, so both share one object.
                if(activity.playlist.isSamePlaylist(servicePlaylist))
                {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            } else
            {
                // An absent or empty service playlist is replaced by the activity's own.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            }
            // A pending auto play starts track 0 only after the service playlist is settled.
            if(activity.autoPlayPending)
            {
                activity.playTrack(0);
                activity.autoPlayPending = false;
            }
        }
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Disconnect only clears the bound flag; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
