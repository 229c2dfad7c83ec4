/*
 * Connects the audio screen to its cache service. On connect it stores the service taken from the
 * ServiceBinder, sets cacheReady and queues a load of the screen's cache file. On disconnect it
 * clears cacheReady.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection
{
	final Audio65453 audioActivity;

	AudioCacheServiceConnection(Audio65453 activity)
	{
		audioActivity = activity;
	}
	
	@Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
		// The binder is cast to ServiceBinder and its service to AudioCacheService, so binding any
		// other service type through this connection throws ClassCastException.
		audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audioActivity.cacheReady = true;
		audioActivity.audioCacheService.queueLoad("Audio65453_cache.dat");
    }

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		audioActivity.cacheReady = false;
		// The cache store is dropped on disconnect.
		audioActivity.cacheStore = null;
	}
}
