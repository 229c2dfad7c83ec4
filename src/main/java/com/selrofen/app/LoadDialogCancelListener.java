/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is set on is
 * cancelled.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class LoadDialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio74201 activity;

    LoadDialogCancelListener(Audio74201 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
