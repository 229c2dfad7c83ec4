/*
 * Cancelling the dialog cancels the running lookup task, clears both the task and the pending
 * item, and removes the loading dialog; with no task, nothing happens.
 */
package com.selrofen.app;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener
{
	final Audio65453 activity;
	
	DownloadCancelListener( Audio65453 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog) 
	{
		if( activity.currentTask != null)
		{
			activity.currentTask.cancel( true);
			activity.currentTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog( Audio65453.DIALOG_GETTING_TRACK_INFO);
		}
	}
}
