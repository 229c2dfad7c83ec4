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
                int i = activity.audioService.getPosition();
                // A position of -1 still goes to the bar, but the label shows 0:00.
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText(TimeFormat.format(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText("0:00");
                }
                // Reposts every 1000 ms only while playing; pausing or stopping ends the loop.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
            } else
            {
            }
        }
    }
}
