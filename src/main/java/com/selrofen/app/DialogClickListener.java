/*
 * On a click of any dialog button, whatever the which value, clears the activity's
 * showingTrackInfo flag.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener
{
	final Audio65453 activity;
	
	DialogClickListener( Audio65453 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onClick( DialogInterface dialog, int which) 
	{			
		activity.showingTrackInfo = false;
	}
}
