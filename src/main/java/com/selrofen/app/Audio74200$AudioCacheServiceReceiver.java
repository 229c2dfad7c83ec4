/*
 * Broadcast receiver whose onReceive returns without reading or acting on the intent, so
 * delivering one changes nothing on screen.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74200$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio74200 activity;
    
    public Audio74200$AudioCacheServiceReceiver()
    {
        super();
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
