/*
 * Seek bar listener where only user drags act, and only with a bound service. The service seeks
 * only while the playlist is playing, but the shown time always follows the thumb.
 */
package com.selrofen.app;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio74201 activity;

    ProgressSeekListener(Audio74201 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
        if(fromuser && activity.audioService != null)
        {
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            Audio74201.setCurrentTimeOf(activity, Audio74201.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
