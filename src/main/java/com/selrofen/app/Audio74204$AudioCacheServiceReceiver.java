/*
 * Broadcast receiver that holds a reference to the list activity; its onReceive has an empty body,
 * so every broadcast it receives has no effect.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74204$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio74204 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
   }
}
