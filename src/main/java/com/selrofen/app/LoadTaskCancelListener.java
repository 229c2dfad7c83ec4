/*
 * On dialog cancel with a load task present, the task is cancelled with interruption allowed, task
 * and pending track are cleared, and dialog 3 removed; otherwise nothing happens.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio74201 activity;

    LoadTaskCancelListener(Audio74201 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(activity.loadTask != null) {
            activity.loadTask.cancel(true);
            Audio74201.clearLoadTask(activity);
            Audio74201.clearPendingTrack(activity);
            activity.removeDialog(3);
        }
    }
}
