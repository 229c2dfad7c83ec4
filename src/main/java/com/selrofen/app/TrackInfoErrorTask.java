/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; infoTask and
 * pendingTrack are left unchanged.
 */
package com.selrofen.app;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio74199 activity;
    TrackInfoErrorTask(Audio74199 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
