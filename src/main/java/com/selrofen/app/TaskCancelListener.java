package com.selrofen.app;

import android.content.DialogInterface;

/**
 * Cancels the running track info task when the loading dialog is cancelled,
 * resets the track info state and removes the loading dialog.
 * 
 * @see DialogInterface.OnCancelListener
 */
final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio74200 activity;
    
    TaskCancelListener(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task, the track info state and dialog 3 are left untouched.
        if (activity.infoTask != null) {
            // true interrupts the task thread if it is running. A cancelled AsyncTask does not
            // deliver its result to onPostExecute.
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
