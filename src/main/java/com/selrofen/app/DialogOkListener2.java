package com.selrofen.app;

import android.content.DialogInterface;

/**
 * Clears the track info flag when a dialog button is clicked.
 * 
 * @see DialogInterface.OnClickListener
 */
final class DialogOkListener2 implements DialogInterface.OnClickListener {
    final Audio74200 activity;
    
    DialogOkListener2(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; which button is ignored.
        activity.showingTrackInfo = false;
    }
}
