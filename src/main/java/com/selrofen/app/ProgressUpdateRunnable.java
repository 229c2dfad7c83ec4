/*
 * Copies the service's position into the seek bar and time text, then reposts itself 1000 ms later
 * while the service is playing.
 */
package com.selrofen.app;

final class ProgressUpdateRunnable implements Runnable {

    final Audio74198 activity;

    ProgressUpdateRunnable(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the text shows 0:00 instead of
                // a formatted value.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormat.format(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
            } else
            {
            }
        }
    }
}
