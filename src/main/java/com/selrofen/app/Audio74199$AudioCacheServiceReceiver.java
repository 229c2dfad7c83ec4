/*
 * Broadcast receiver whose onReceive ignores every broadcast; the no-argument constructor leaves
 * its activity field unset.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74199$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio74199 activity;

    public Audio74199$AudioCacheServiceReceiver() {
        super();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
