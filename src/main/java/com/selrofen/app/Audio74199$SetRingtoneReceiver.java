/*
 * Broadcast receiver registered for ringtone results. It keeps the activity reference, but
 * onReceive only reads the action and changes nothing.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74199$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio74199 activity;

    public Audio74199$SetRingtoneReceiver(Audio74199 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Neither result needs any handling here.
        String action = intent.getAction();
    }
}
