/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is set on is
 * cancelled.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class LoadDialogCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio74198 activity;

    LoadDialogCancelListener2(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
