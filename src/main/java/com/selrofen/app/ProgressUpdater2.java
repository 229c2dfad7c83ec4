/*
 * Copies the service's playback position into the seek bar and time label. It keeps going by
 * posting activity.progressRunnable again, so updates continue only while that field holds a
 * runnable like this one.
 */
package com.selrofen.app;

/**
 * Updates the seek bar and current time while playing, re-posting itself
 * every second.
 */
final class ProgressUpdater2 implements Runnable {
    final Audio74200 activity;
    
    ProgressUpdater2(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.audioService.getPosition();
                // -1 counts as no position: the progress is still set to -1, but the label shows
                // 0:00.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    String formattedTime = TimeFormat.format(currentPos);
                    activity.setCurrentTime(formattedTime);
                } else {
                    activity.seekBar.setProgress(currentPos);
                    activity.setCurrentTime("0:00");
                }
                // After playback stops the loop ends, and it must be posted again from elsewhere
                // to resume.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            } else {
                // With no seek bar it does not re-post.
            }
        }
    }
}
