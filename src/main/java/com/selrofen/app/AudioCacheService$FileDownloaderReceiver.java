/*
 * Copies FileDownloader progress into the AudioCacheService's cache and re-announces it under the
 * service's own AudioCache actions. Every branch first needs a non-empty FROM_URI that the cache
 * already contains, so broadcasts for unknown addresses change nothing. DOWNLOADING and DOWNLOADED
 * update the item's state and pass on the target path, and DOWNLOADED also marks the item
 * downloaded and forwards the AUTOPLAY flag. CANCELLED only records the state, while ERROR records
 * it and sends either a message-bearing or a generic error broadcast.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String filename;
        String action = intent.getAction();
        if ("com.selrofen.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.selrofen.app.extra.FROM_URI");
            // onDestroy unregisters this receiver before it sets cache to null, so cache is
            // non-null whenever this runs.
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                filename = intent.getStringExtra("com.selrofen.app.extra.TO_PATH");
                this.service.cache.setStatus(uri, CacheState.DOWNLOADING);
                this.service.broadcastDownloading(uri, filename);
            }
        }
        // This test stands apart from the DOWNLOADING one, but an action equals only one of these
        // strings, so at most one branch runs.
        if ("com.selrofen.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.selrofen.app.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                filename = intent.getStringExtra("com.selrofen.app.extra.TO_PATH");
                // The downloaded flag is set before the status, so both are already updated when
                // DOWNLOADED reaches listeners.
                this.service.cache.setDownloaded(uri, true);
                this.service.cache.setStatus(uri, CacheState.DOWNLOADED);
                // A broadcast without AUTOPLAY is treated as false.
                this.service.broadcastDownloaded(uri, filename, intent.getBooleanExtra("com.selrofen.app.extra.AUTOPLAY", false));
            }
        } else if ("com.selrofen.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.selrofen.app.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                // A cancelled download updates only the cache state and sends no broadcast of its
                // own.
                this.service.cache.setStatus(uri, CacheState.CANCELLED);
            }
        } else if ("com.selrofen.app.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.selrofen.app.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                this.service.cache.setStatus(uri, CacheState.ERROR);
                String message = intent.getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // With a message, the ERROR broadcast carries it in ERROR_MESSAGE and the
                    // address in FILE. Without one, FILE is empty.
                    this.service.broadcastErrorMessage(uri, message);
                    return;
                } else {
                    this.service.broadcastError();
                    return;
                }
            }
        }
    }
}
