/*
 * Turns the audio service's broadcasts into updates on the Audio74200 screen, and only while the
 * service is playing that screen's own playlist. A state change sets the title, the play and pause
 * buttons, the paused-time blink and the seek bar, then redraws the list rows. A position change
 * moves the seek bar and the elapsed time. A text change or an error sets the title line. It works
 * through package-visible activity fields (audioService, seekBar, statusText) that the activity
 * fills lazily, so each one is null-checked before use.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio74200$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio74200 activity;
    
    public Audio74200$AudioServiceReceiver(Audio74200 activity)
    {
        super();
        this.activity = activity;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Broadcasts that arrive while the service is playing some other playlist, or before the
        // service is bound, are dropped entirely.
        if (activity.isPlayingPlaylist())
        {
            if ("com.selrofen.app.broadcast.STATE_CHANGED".equals(action))
            {
                PlayerState state;
                String stateName = intent.getStringExtra("com.selrofen.app.extra.STATE");
                    
                // Enum valueOf throws IllegalArgumentException for a name that matches no
                // PlayerState constant, and NullPointerException when the STATE extra is missing.
                state = PlayerState.valueOf(stateName);
                    
                switch (state)
                {
                    case Preparing:
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        
                    // Passing true shows the pause button, because updatePlayPauseButtons checks
                    // isPlayingPlaylist(), which is already known to be true here.
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    
                    activity.setCurrentTime("0:00");
                    break;
                        
                    case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlinking();
                    
                    // The title is blanked only when it is not already the no_track placeholder,
                    // so that placeholder stays visible after a stop.
                    if (activity.statusText != null &&
                        (activity.statusText.equals(activity.getString(R.string.no_track)) == false))
                        activity.setTrackTitle("");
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
                
                // Rows are redrawn after every state change so that each row's per-track indicator
                // matches the new player state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.selrofen.app.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A missing extra defaults to 0, which puts the bar back at the start and
                    // shows "0:00".
                    int seekPosition = intent.getIntExtra("com.selrofen.app.extra.SEEK_POSITION", 0);
                    
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.selrofen.app.extra.NOW_PLAYING_TEXT");
                
                // Empty or missing text becomes the no_track placeholder. Real text is replaced by
                // "" while the service is Stopped, unless the title already shows the placeholder.
                // Example: state Stopped, title "Song", new text "Other" gives an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = activity.getString(R.string.no_track);
                else if (activity.audioService != null &&
                         activity.audioService.getState() == PlayerState.Stopped &&
                         activity.statusText != null &&
                         (activity.statusText.equals(activity.getString(R.string.no_track)) != true))
                    nowPlaying = "";
                
                activity.setTrackTitle(nowPlaying);
            }
            else if ("com.selrofen.app.broadcast.TRACK_CHANGED".equals(action))
            {   // Do nothing
            }
            else if ("com.selrofen.app.broadcast.ERROR".equals(action))
            {
                String errMsg = intent.getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE");
                
                // A null message leaves the current title unchanged.
                if (errMsg != null)
                {
                    activity.setTrackTitle(errMsg);
                }
            }
        }
    }
}
