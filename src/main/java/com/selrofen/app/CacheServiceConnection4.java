/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks the cache
 * ready and queues the cache file load. On disconnect it clears the ready flag and drops the cache
 * store.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {

    final Audio74198 activity;

    CacheServiceConnection4(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheReady = true;
        activity.audioCacheService.queueLoad("Audio74198_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheReady = false;
        activity.cacheStore = null;
    }
}
