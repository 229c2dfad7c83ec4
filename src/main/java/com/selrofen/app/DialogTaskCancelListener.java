/*
 * On cancel, stops a running info task with interruption, clears it and the pending track, and
 * removes dialog 3. With no task set, nothing changes.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DialogTaskCancelListener implements DialogInterface.OnCancelListener
{
    final Audio74199 activity;
    DialogTaskCancelListener(Audio74199 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (activity.infoTask != null)
        {
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.pendingTrack = null;
            activity.removeDialog(3);
        }
    }
}
