/*
 * Keeps the AudioCacheService's load state in step with the AudioCacheLoader by handling its
 * LOADED, CANCELLED and ERROR broadcasts. Each branch acts only when the broadcast's FILENAME
 * equals the service's loadingFile, so results for any other file are ignored. On LOADED it
 * replaces the service's cache with the one carried in the broadcast, records the name as
 * loadedFile and drops a pendingFile naming the same file. Every matching branch ends by clearing
 * loading and loadingFile, which lets loadCache start a new request for that name.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.selrofen.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
            // Calling equals on the broadcast value rather than on loadingFile keeps a null
            // loadingFile from throwing.
            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.loadedFile = filename;
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.selrofen.app.extra.AUDIO_CACHE");
                if (filename.equals(this.service.pendingFile)) {
                    this.service.pendingFile = "";
                }
                // The listener attached in onCreate belonged to the replaced cache object, so the
                // new one gets its own before the load is announced.
                this.service.cache.setListener(new LoaderCacheListener(this));
                this.service.broadcastLoaded(filename);
                // State is reset only after broadcastLoaded, so a listener reacting to LOADED
                // still sees loading as true.
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("com.selrofen.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("com.selrofen.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
    }
}
