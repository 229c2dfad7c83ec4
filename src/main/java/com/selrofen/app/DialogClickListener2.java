/*
 * On a click of any dialog button, whatever the which value, clears showingTrackInfo on its
 * Audio74204 activity.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener
{
	final Audio74204 activity;
	
	DialogClickListener2( Audio74204 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onClick( DialogInterface dialog, int which) 
	{			
		activity.showingTrackInfo = false;
	}
}
