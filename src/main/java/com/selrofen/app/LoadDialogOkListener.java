/*
 * Clears showingTrackInfo when any button of the dialog this listener is set on is clicked; which
 * button is not checked.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class LoadDialogOkListener implements DialogInterface.OnClickListener {

    final Audio74201 activity;

    LoadDialogOkListener(Audio74201 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
