/*
 * Updates the activity's player controls from playback broadcasts, but only while the activity's
 * playlist is the one loaded in the audio service. A state change sets the play/pause buttons,
 * seek bar, elapsed time and its blinking, then redraws the list. Position broadcasts move the
 * seek bar and elapsed time. Text and error broadcasts set the track title. The receiver reads and
 * writes the activity's package-visible fields directly, so it acts on whichever activity was
 * passed to its constructor.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio74199$AudioServiceReceiver extends BroadcastReceiver {
    final Audio74199 activity;

    public Audio74199$AudioServiceReceiver(Audio74199 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // When isPlayingPlaylist is false (no service, no playlist, or a different playlist in the
        // service), every broadcast is dropped, errors included.
        if(this.activity.isPlayingPlaylist()) {
            if("com.selrofen.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.selrofen.app.extra.STATE");
                // valueOf throws when the STATE extra is missing or names no PlayerState constant,
                // so senders must always supply a valid state name.
                switch(PlayerState.valueOf(stateStr)) {
                    case Preparing: {
                        if(this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }

                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        if(this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopTimeBlinking();
                        // The title is cleared only when it shows something other than the
                        // no-track string, so that placeholder stays after a stop; a null
                        // statusText skips clearing.
                        if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        this.activity.refreshControls();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        break;
                    }
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startTimeBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Runs after every handled state, so the list rows are redrawn on each
                // STATE_CHANGED broadcast whatever the new state is.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.selrofen.app.broadcast.POSITION_CHANGED".equals(action)) {
                if(this.activity.seekBar != null) {
                    // A missing extra gives position 0, which also resets the elapsed time text.
                    int position = intent.getIntExtra("com.selrofen.app.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormat.format(position));
                }
            } else if("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selrofen.app.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // when the service is Stopped and the title already shows something other than
                // no-track, matching the Stopped case above.
                if(text != null && text.length() != 0) {
                    if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped
                            && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = this.activity.getString(R.string.no_track);
                }

                this.activity.setTrackTitle(text);
            } else if(!"com.selrofen.app.broadcast.TRACK_CHANGED".equals(action) && "com.selrofen.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
