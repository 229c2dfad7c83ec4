package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection
{
    final Audio74199 activity;

    CacheServiceConnection2(Audio74199 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        final ServiceBinder binder = (ServiceBinder)service;
        // Ready is set before the load is queued. The file name is specific to Audio74199, so its
        // cache data is kept apart from other activities.
        activity.cacheService = (AudioCacheService)binder.getService();
        activity.cacheReady = true;
        activity.cacheService.queueLoad("Audio74199_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Ready is cleared before the activity's cleanup runs.
        activity.cacheReady = false;
        activity.cacheStore = null;
    }
}
