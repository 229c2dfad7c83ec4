/*
 * Connects Audio74201 to the playback service and follows the same order as the Audio74200
 * connection: store the service, update the seek bar, blink if paused, reconcile playlists, then
 * serve pending auto-play. Auto-resume takes the value of Audio74201.autoResumeOnConnect() rather
 * than a fixed false. Blinking, auto-play and mode indicators go through static helpers of
 * Audio74201.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionAlt implements ServiceConnection {

    final Audio74201 activity;

    PlayerServiceConnectionAlt(Audio74201 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();

        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio74201.startTimeBlinking(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // A null or empty service playlist is replaced by the activity's.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio74201.autoResumeOnConnect());
            } else {
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist, the activity and the adapter take the service's
                    // instance; a different playlist is left untouched.
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio74201.autoResumeOnConnect());

                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // Only reached when the activity has a playlist; otherwise pendingAutoPlay stays set.
            if (activity.pendingAutoPlay) {
                Audio74201.applyPendingAutoPlay(activity);
                Audio74201.clearPendingAutoPlay(activity);
            }
        }

        Audio74201.updateModeIndicators(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.serviceBound = false;
    }
}
