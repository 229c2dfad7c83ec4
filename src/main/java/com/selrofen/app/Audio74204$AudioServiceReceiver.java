/*
 * Turns broadcasts from the playback service into updates on the list activity's controls, but
 * only while the service holds that activity's playlist. A state change sets the play/pause
 * buttons, the elapsed-time blink, the seek bar and the title, and then makes the list redraw. A
 * position change moves the seek bar and the elapsed-time label, a now-playing change sets the
 * title, and an error puts its message in the title. The receiver reads and writes the activity's
 * package-visible fields and calls its static helpers, so it must be built with the activity it
 * updates.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio74204$AudioServiceReceiver extends BroadcastReceiver {
   /**
    * The activity whose views and fields this receiver updates. The constructor sets it once.
    */
   final Audio74204 activity;

   public Audio74204$AudioServiceReceiver(Audio74204 audio) {
      this.activity = audio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A broadcast that arrives while the service plays another playlist is dropped whole, so
      // this screen never shows the state of a different list.
      if (this.activity.isCurrentPlaylistPlaying()) {
         if ("com.selrofen.app.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.selrofen.app.extra.STATE");
            // PlayerState.valueOf throws NullPointerException when the STATE extra is missing and
            // IllegalArgumentException when it names no constant.
            switch (PlayerState.valueOf(state)) {
               case Preparing:
                  // The service reference stays null until a connection supplies it, so the title
                  // is refreshed only while the service is bound.
                  if (this.activity.audioService != null) {
                     this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                  }

                  // Preparing is passed as playing, so the pause button shows while the track
                  // loads.
                  Audio74204.updatePlayPauseButtonsOf(this.activity, true);
                  Audio74204.stopTimeBlinking(this.activity);
                  if (this.activity.seekBar != null) {
                     this.activity.seekBar.setProgress(0);
                  }

                  Audio74204.setCurrentTimeTextOf(this.activity, "0:00");
                  break;
               case Stopped:
                  Audio74204.resetSeekBar(this.activity);
                  Audio74204.updatePlayPauseButtonsOf(this.activity, false);
                  Audio74204.stopTimeBlinking(this.activity);
                  // The title is blanked only when it is not already the no-track text, so that
                  // message survives a stop.
                  if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                     this.activity.setTrackTitle("");
                  }
                  break;
               case Playing:
                  // refreshSeekBar reads the position and duration from the service and posts the
                  // one-second ticker when the service reports that it is playing.
                  this.activity.refreshSeekBar();
                  Audio74204.updatePlayPauseButtonsOf(this.activity, true);
                  Audio74204.stopTimeBlinking(this.activity);
                  break;
               case Paused:
                  Audio74204.updatePlayPauseButtonsOf(this.activity, false);
                  // Only Paused starts the blink. Preparing, Stopped and Playing each stop it, and
                  // any other state leaves it as it is.
                  Audio74204.startTimeBlinking(this.activity);
                  break;
               default:
                  break;
            }

            // Whichever state arrived, the rows are redrawn through notifyDataSetChanged so they
            // pick up the new state.
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.selrofen.app.broadcast.POSITION_CHANGED".equals(action)) {
            if (this.activity.seekBar != null) {
               // A missing extra gives 0, which puts the bar and the label back at the start.
               int position = intent.getIntExtra("com.selrofen.app.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               Audio74204.setCurrentTimeTextOf(this.activity, Audio74204.formatTime(position));
            }
         } else if ("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.selrofen.app.extra.NOW_PLAYING_TEXT");
            // Non-empty text is shown unless the service is stopped and the title is not the
            // no-track text, in which case the title is blanked. Null or empty text shows the
            // no-track string.
            if (text != null && text.length() != 0) {
               if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null
                     && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = this.activity.getString(R.string.no_track);
            }

            this.activity.setTrackTitle(text);
         } else if (!"com.selrofen.app.broadcast.TRACK_CHANGED".equals(action)
               && "com.selrofen.app.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE");
            // An error that carries no message leaves the current title unchanged.
            if (message != null) {
               this.activity.setTrackTitle(message);
            }
         }
      }
   }
}
