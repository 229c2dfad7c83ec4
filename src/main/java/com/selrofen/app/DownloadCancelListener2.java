package com.selrofen.app;

import android.content.DialogInterface;

/**
 * Interrupts the running task on cancel; with no task set, nothing is cleaned up and dialog 3
 * stays.
 */
final class DownloadCancelListener2 implements DialogInterface.OnCancelListener
{
	final Audio65454 activity;
	
	DownloadCancelListener2( Audio65454 a)
	{
		activity = a;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog) 
	{
		if( activity.currentTask != null)
		{
			activity.currentTask.cancel( true);
			activity.clearTrackInfoButtons();
			activity.cancelDownloadTimeout();
			activity.removeDialog( 3);
		}
	}
}
