/*
 * Removes the track info loading dialog, then shows a long toast saying that the track info could
 * not be obtained.
 */
package com.selrofen.app;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio65453 activity;
	
	TrackInfoErrorToast( Audio65453 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run()
	{
		// Remove "Loading..." dialog.
		activity.removeDialog( Audio65453.DIALOG_GETTING_TRACK_INFO);
				
		// Show warning toast.
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
