/*
 * Updates the cache entry and tells listeners once its file is gone.
 */
package com.selrofen.app;

/**
 * Run once a cached file is deleted: the entry is no longer downloaded and the deletion is
 * broadcast.
 */
public class DeleteCallback implements Runnable {
    final AudioCacheService service;
    final String uri;
    final String path;

    public DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    @Override
    public void run() {
        // The entry is marked not downloaded and READY before the broadcast, so receivers that
        // read it then see the file as gone.
        service.setDownloaded(uri, false);
        service.setStatus(uri, CacheState.READY);
        service.broadcastDeleted(uri, path);
    }
}
