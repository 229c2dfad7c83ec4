package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts; it ignores them.
 */
public class Audio74201$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio74201 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
