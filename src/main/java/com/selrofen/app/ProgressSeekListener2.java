/*
 * Seek bar listener acting only on user drags with a bound service. The service seeks only while
 * the playlist plays, yet the time text always tracks the thumb position.
 */
package com.selrofen.app;

import android.widget.SeekBar;

final class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener {

    final Audio74198 activity;

    ProgressSeekListener2(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
        if(fromuser && activity.audioService != null)
        {
            if(activity.isPlaylistPlaying())
                activity.audioService.seekTo(progress);
            activity.setCurrentTimeText(TimeFormat.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
