package com.selrofen.app;

import android.widget.SeekBar;

/**
 * Only user drags act. The value is sent to the service as a seek position, in the same units
 * getPosition returns.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio74196 activity;
    SeekBarListener(Audio74196 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && activity.audioService != null)
        {
            // Seeks only when the service is playing this playlist, but the time label below
            // updates either way.
            if (activity.isServicePlayingPlaylist())
                activity.audioService.seekTo(progress);
            Audio74196.setCurrentTimeText(activity, Audio74196.formatTime(progress));
        }
    }
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
