/*
 * Forwards each state change of a loaded cache map to the service behind the receiver, which
 * broadcasts it.
 */
package com.selrofen.app;

/**
 * Broadcasts the state changes of a map loaded from a cache file.
 */
public class LoaderCacheListener implements CacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
