package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound cache service and queues a load of its saved file; rebinds when the connection
 * is lost.
 */
final class CacheServiceConnection implements ServiceConnection
{
	final Audio65454 activity;
	
	CacheServiceConnection( Audio65454 a)
	{
		activity = a;
	}
	
	@Override
	public final void onServiceConnected( ComponentName className, IBinder binder) 
	{
		// Save a reference to the service...
		activity.audioCacheService = (AudioCacheService) (( ServiceBinder) binder).getService();
		
		// Update state...
		activity.cacheServiceBound = true;
		
		// Always load.
		activity.audioCacheService.queueLoad( "Audio65454_cache.dat");
		
		activity.FCS();
	}

	@Override
	public final void onServiceDisconnected( ComponentName className) 
	{
		// Update state...
		activity.cacheServiceBound = false;
			
		// Our state just got invalidated.
		activity.rebindCacheService();
		
		activity.FCS();
	}
}
