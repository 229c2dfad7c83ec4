/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR actions, which onStart registers it
 * for, and only tells the two apart without acting on either.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65453$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio65453 activity;

    public Audio65453$SetRingtoneReceiver(Audio65453 audio65453) {
        super();
        activity = audio65453;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if("com.selrofen.app.SetRingtoneService.RINGTONE_SET".equals(action)) {

        }
        else if("com.selrofen.app.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
