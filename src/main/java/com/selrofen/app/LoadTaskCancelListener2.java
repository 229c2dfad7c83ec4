package com.selrofen.app;

import android.content.DialogInterface;

final class LoadTaskCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio74202 activity;

    LoadTaskCancelListener2(Audio74202 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no load task nothing happens; cancel(true) also interrupts the task's thread if it
        // is running.
        if(activity.loadTask != null) {
            activity.loadTask.cancel(true);
            Audio74202.refreshTrackInfoViews(activity);
            Audio74202.clearTrackInfo(activity);
            activity.removeDialog(3);
        }
    }
}
