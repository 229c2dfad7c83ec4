/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, leaving activity
 * fields untouched.
 */
package com.selrofen.app;

import android.widget.Toast;

final class TrackInfoErrorRunnable22 implements Runnable {

    final Audio74198 activity;

    TrackInfoErrorRunnable22(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
