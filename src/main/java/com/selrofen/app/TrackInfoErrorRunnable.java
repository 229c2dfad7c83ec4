package com.selrofen.app;

import android.widget.Toast;

/**
 * Runnable that displays an error message when track information
 * cannot be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio74200 activity;
    
    TrackInfoErrorRunnable(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the error.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
