package com.selrofen.app;

import android.content.DialogInterface;

/**
 * Cancels the pending task, allowing interruption, then resets track info and removes dialog 3.
 * Does nothing when no task is pending.
 */
final class DialogTaskCancelListener implements DialogInterface.OnCancelListener
{
    final Audio74196 activity;
    DialogTaskCancelListener(Audio74196 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (activity.pendingTask != null)
        {
            activity.pendingTask.cancel(true);
            Audio74196.prepareTrackInfoDialog(activity);
            Audio74196.resetTrackInfo(activity);
            activity.removeDialog(3);
        }
    }
}
