/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, for example by the
 * back key.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener
{
    final Audio74199 activity;
    DialogCancelListener3(Audio74199 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
