/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; it changes no
 * activity state.
 */
package com.selrofen.app;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {

    final Audio74201 activity;

    TrackInfoErrorRunnable2(Audio74201 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
