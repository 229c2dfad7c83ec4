package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection handler for the audio cache service.
 * 
 * On connection the cache state is loaded from the activity's cache file;
 * on disconnection the activity is notified.
 * 
 * @see AudioCacheService 
 * @see ServiceConnection
 */
final class CacheServiceConnection3 implements ServiceConnection {
    final Audio74200 activity;
    
    CacheServiceConnection3(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Same binder cast as the player connection. Any other binder type throws.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // cacheReady is true while the cache service is connected.
        activity.cacheReady = true;
        // Loading is only queued here. This activity reads its own cache file, not the one
        // CacheServiceConnectionAlt loads.
        activity.audioCacheService.queueLoad("Audio74200_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.cacheReady = false;
        activity.cacheStore = null;
    }
}
