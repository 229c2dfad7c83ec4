package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionB implements ServiceConnection
{
    final Audio74204 activity;

    CacheServiceConnectionB(Audio74204 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        final ServiceBinder binder = (ServiceBinder)service;
        activity.cacheService = (AudioCacheService)binder.getService();
        // Ready is set before the load is queued. The file name is specific to Audio74204, so its
        // cache data is kept apart from other activities.
        activity.cacheReady = true;
        activity.cacheService.queueLoad("Audio74204_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Ready is cleared before the activity's cleanup runs.
        activity.cacheReady = false;
        Audio74204.clearCacheStore(activity);
    }
}
