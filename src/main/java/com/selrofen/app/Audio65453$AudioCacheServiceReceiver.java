/*
 * A broadcast receiver whose onReceive returns without acting on any intent it is given.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65453$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio65453 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
