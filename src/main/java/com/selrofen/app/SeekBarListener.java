/*
 * Reacts only to user drags: the service seeks only while the activity plays its playlist, but the
 * time label always follows the thumb. setProgress calls from code pass fromUser false and are
 * ignored.
 */
package com.selrofen.app;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio74199 activity;
    SeekBarListener(Audio74199 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && activity.audioService != null)
        {
            if (activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormat.format(progress));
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
