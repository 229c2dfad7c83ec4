/*
 * Stores the bound audio service on the activity, refreshes the seek bar and, if playback is
 * paused, restarts the time blinking. It then settles which playlist both sides use and finally
 * updates the mode indicators. A non-empty service playlist replaces the activity's own only when
 * isSamePlaylist matches; a null or empty one gets the activity's playlist. A pending auto play
 * then starts the first track and clears its flag.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionB implements ServiceConnection
{
    final Audio74204 activity;

    PlaybackServiceConnectionB(Audio74204 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        final ServiceBinder binder = (ServiceBinder)service;
        activity.audioService = (AudioService)binder.getService();
        // serviceBound is cleared again on disconnect, but audioService itself is left set there.
        activity.serviceBound = true;
        activity.refreshSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused)
            Audio74204.startTimeBlinking(activity);
        if (activity.playlist != null && activity.audioService != null)
        {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty playlist held by the service wins when it is this same playlist. The adapter is
            // switched to it so the list shows what is playing.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                // If the service holds a different non-empty playlist, neither side is changed and
                // auto resume is not set.
                if (activity.playlist.isSamePlaylist(servicePlaylist))
                {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio74204.autoResumeOnConnect());
                    final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            }
            else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio74204.autoResumeOnConnect());
            }
            // A pending auto play starts track 0 once, and only after the playlist is settled.
            if (activity.pendingAutoPlay)
            {
                Audio74204.playFirstTrack(activity);
                Audio74204.clearPendingAutoPlay(activity);
            }
        }
        Audio74204.updateModeIndicators(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.serviceBound = false;
    }
}
