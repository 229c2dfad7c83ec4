package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binding callback for the audio service. It settles which playlist wins, then starts track 0 on
 * a first load.
 */
final class PlaybackServiceConnection2 implements ServiceConnection
{
    final Audio74199 activity;

    PlaybackServiceConnection2(Audio74199 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast assumes the service's binder is a ServiceBinder whose getService returns an
        // AudioService.
        final ServiceBinder binder = (ServiceBinder)service;
        activity.audioService = (AudioService)binder.getService();
        activity.serviceConnected = true;
        activity.refreshControls();
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.startTimeBlinking();
        if (activity.playlist != null && activity.audioService != null)
        {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty playlist held by the service wins when it is the same playlist. The
            // adapter is switched to it so the list shows what is playing.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (activity.playlist.isSamePlaylist(servicePlaylist))
                {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            }
            else
            {
                // The service holds no tracks, so the activity's playlist is pushed to it.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            }
            // Track 0 is started only on the first load, and only after the playlist is
            // settled.
            if (activity.autoPlayPending)
            {
                activity.playTrackAt(0);
                activity.autoPlayPending = false;
            }
        }
        activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; the audioService reference stays set.
        activity.serviceConnected = false;
    }
}
