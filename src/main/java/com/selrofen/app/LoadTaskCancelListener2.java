/*
 * On dialog cancel with a loader present, the loader is cancelled with interruption allowed,
 * loader and pending item are nulled, and dialog 3 removed; otherwise nothing happens.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class LoadTaskCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio74198 activity;

    LoadTaskCancelListener2(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
