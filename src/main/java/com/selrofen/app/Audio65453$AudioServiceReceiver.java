/*
 * Turns player broadcasts into updates of the activity's title, seek bar, time labels and
 * play/pause buttons. Every action is ignored unless the activity's playlist is the one the
 * service holds, so broadcasts about another list leave this screen alone. A state change also
 * redraws the list rows through the list adapter.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio65453$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor. Every reaction goes through this activity's package-private
     * fields and methods.
     */
    final Audio65453 activity;

    public Audio65453$AudioServiceReceiver(Audio65453 audio65453) {
        super();
        activity = audio65453;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        if(activity.isPlayingCurrentPlaylist()) {
            if("com.selrofen.app.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.selrofen.app.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant. A missing extra, which is null, makes it throw NullPointerException.
                PlayerState state = PlayerState.valueOf(playerState);
                switch(state) {
                    // Preparing shows the pause button and zeroes the seek bar and clock for the
                    // new track. The title comes from the service only when one is bound.
                    case Preparing:
                        if(activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlinking();
                        if(activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlinking();
                        // On stop the title is blanked unless it already shows the no_track text,
                        // so that message stays visible.
                        if(activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlinking();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlinking();
                        break;
                    default:
                        break;
                }
                // Runs after every state, including the ones the switch ignores.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.selrofen.app.broadcast.POSITION_CHANGED".equals(action)) {
                if(activity.seekBar != null) {
                    // The position extra defaults to 0. The same value drives both the bar and the
                    // clock text from TimeFormat.format.
                    final int progress = intent.getIntExtra("com.selrofen.app.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selrofen.app.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Non-empty text becomes an empty title only when the service is stopped and
                    // the title is not already no_track. Empty or missing text shows no_track
                    // instead.
                    if(activity.audioService != null &&
                            activity.audioService.getState() == PlayerState.Stopped &&
                            activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if("com.selrofen.app.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.selrofen.app.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. A missing message leaves the title as it was.
                String errorStr = intent.getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE");
                if(errorStr != null) {
                    activity.setTrackTitle(errorStr);
                }
            }
        }
    }
}
