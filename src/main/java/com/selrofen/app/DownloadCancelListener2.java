/*
 * Cancelling the dialog cancels the running infoTask, clears the task and the track info item
 * through static helpers, and removes dialog 3; with no task, nothing happens.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DownloadCancelListener2 implements DialogInterface.OnCancelListener
{
	final Audio74204 activity;
	
	DownloadCancelListener2( Audio74204 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog) 
	{
		if( activity.infoTask != null)
		{
			activity.infoTask.cancel( true);
			Audio74204.clearInfoTask( activity);
			Audio74204.clearTrackInfoItem( activity);
			activity.removeDialog( 3);
		}
	}
}
