package com.selrofen.app;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog is cancelled.
 * 
 * @see DialogInterface.OnCancelListener
 */
final class DialogCancelListener4 implements DialogInterface.OnCancelListener {
    final Audio74200 activity;
    
    DialogCancelListener4(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancel and any button click both clear this flag, so either way of closing counts as not
        // showing.
        activity.showingTrackInfo = false;
    }
}
