package com.selrofen.app;

/**
 * Reposts itself every 1000 ms only while playing, so the loop ends when playback stops. With no
 * seek bar it does nothing and does not repost.
 */
final class ProgressUpdater implements Runnable
{
    final Audio74199 activity;
    ProgressUpdater(Audio74199 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void run()
    {
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                final int position = activity.audioService.getPosition();
                // A position of -1 means none is available, and the time text then shows 0:00.
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }
}
