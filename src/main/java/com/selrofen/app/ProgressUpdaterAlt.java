/*
 * Copies the service's playback position into the Audio74201 seek bar and time label. While
 * playing it reschedules activity.progressRunnable every second; time formatting and display go
 * through static helpers.
 */
package com.selrofen.app;

final class ProgressUpdaterAlt implements Runnable {
    final Audio74201 activity;
    
    ProgressUpdaterAlt(Audio74201 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.audioService.getPosition();
                // A position of -1 still sets the progress but shows 0:00 instead of a formatted
                // time.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    String formattedTime = Audio74201.formatTime(currentPos);
                    Audio74201.setCurrentTimeOf(activity, formattedTime);
                } else {
                    activity.seekBar.setProgress(currentPos);
                    Audio74201.setCurrentTimeOf(activity, "0:00");
                }
                // Not re-posted when paused, stopped or without a seek bar, so the updates stop.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            }
        }
    }
}
