/*
 * Passes each CacheListener callback on to the service's broadcast with the uri and state
 * unchanged, on the same thread the callback arrived on.
 */
package com.selrofen.app;

/**
 * Broadcasts the state changes of the map the service made for itself.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
    }
}
