/*
 * On dialog cancel, clears showingTrackInfo on its Audio74204 activity, so the track info dialog
 * is no longer marked as shown.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
	final Audio74204 activity;
	
	DialogCancelListener2( Audio74204 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog) 
	{
		activity.showingTrackInfo = false;
	}
}
