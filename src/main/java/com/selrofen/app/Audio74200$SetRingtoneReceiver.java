/*
 * Receiver that onStart registers for SetRingtoneService's RINGTONE_SET and ERROR broadcasts;
 * onReceive reads the action and takes no further step.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74200$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio74200 activity;
    
    public Audio74200$SetRingtoneReceiver(Audio74200 activity)
    {
        super();
        this.activity = activity;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
    }
}
