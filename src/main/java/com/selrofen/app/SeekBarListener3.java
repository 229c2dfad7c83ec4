package com.selrofen.app;

import android.widget.SeekBar;

/**
 * Handler for seek bar position changes made by the user.
 * 
 * Seeking behavior:
 * - Seeks the audio when the activity's playlist is playing
 * - Updates the current time display
 * 
 * @see SeekBar.OnSeekBarChangeListener
 */
final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
    final Audio74200 activity;
    
    SeekBarListener3(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. Programmatic setProgress from the progress updater cannot trigger a
        // seek.
        if (fromUser && activity.audioService != null) {
            // Seeks only when the activity's own playlist is playing, but the time label follows
            // the drag either way.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            String formattedTime = TimeFormat.format(progress);
            activity.setCurrentTime(formattedTime);
        }
    }
    
    /**
     * Nothing happens on touch start or stop. Seeking follows every progress change during the
     * drag.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
