package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's success and error broadcasts. Both are received
 * and ignored, so no result is shown.
 */
public class Audio74201$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio74201 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the activity that registered this receiver
	 */
	public Audio74201$SetRingtoneReceiver(Audio74201 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.selrofen.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do here
		} else if ("com.selrofen.app.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do here
		}
	}
}
