package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound cache service and queues a load of its saved file; drops the cache store when the
 * connection is lost.
 */
final class CacheServiceConnection implements ServiceConnection
{
	final Audio65453 activity;
	
	CacheServiceConnection( Audio65453 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected( ComponentName className, IBinder binder) 
	{
		// Save a reference to the service...
		activity.audioCacheService = (AudioCacheService) (( ServiceBinder) binder).getService();
		
		// Update state...
		activity.cacheReady = true;
		
		// Always load.
		activity.audioCacheService.queueLoad( "Audio65453_cache.dat");
		
	}

	@Override
	public final void onServiceDisconnected( ComponentName className) 
	{
		// Update state...
		activity.cacheReady = false;
			
		// Our state just got invalidated.
		activity.cacheStore = null;
		
	}
}
