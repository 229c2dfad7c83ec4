/*
 * Removes dialog 3, the loading dialog, then shows a long toast saying that the track info could
 * not be obtained.
 */
package com.selrofen.app;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable
{
	final Audio74204 activity;
	
	TrackInfoErrorToast2( Audio74204 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run()
	{
		// Remove "Loading..." dialog.
		activity.removeDialog( 3);
				
		// Show warning toast.
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
