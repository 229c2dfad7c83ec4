/*
 * Connects Audio74201 to the audio cache service. On connect it stores the service, marks the
 * cache ready and queues a load of the activity's own cache file. On disconnect it clears
 * readiness and calls the activity's static clearCacheStore helper.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {

    final Audio74201 activity;

    CacheServiceConnectionAlt(Audio74201 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheReady = true;
        activity.audioCacheService.queueLoad("Audio74201_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.cacheReady = false;
        Audio74201.clearCacheStore(activity);
    }
}
