/*
 * Clears showingTrackInfo on a dialog button click; which is ignored, so any button has the same
 * effect.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener
{
    final Audio74199 activity;
    DialogOkListener(Audio74199 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }
}
