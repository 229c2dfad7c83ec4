/*
 * Clears showingTrackInfo when any button of the dialog this listener is set on is clicked; which
 * button is not checked.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class LoadDialogOkListener2 implements DialogInterface.OnClickListener {

    final Audio74198 activity;

    LoadDialogOkListener2(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
