/*
 * Receiver the activity registers for the ringtone service's RINGTONE_SET and ERROR actions. Its
 * onReceive has an empty body, so both are ignored.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74204$SetRingtoneReceiver extends BroadcastReceiver {
   final Audio74204 activity;

   public Audio74204$SetRingtoneReceiver(Audio74204 audio) {
      this.activity = audio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
   }
}
