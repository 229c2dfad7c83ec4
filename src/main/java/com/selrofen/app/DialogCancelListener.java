/*
 * On dialog cancel, clears the activity's showingTrackInfo flag, so the track info dialog is no
 * longer marked as shown.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio65453 activity;
	
	DialogCancelListener( Audio65453 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog) 
	{
		activity.showingTrackInfo = false;
	}
}
