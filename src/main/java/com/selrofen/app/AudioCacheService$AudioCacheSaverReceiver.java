/*
 * Ends each AudioCacheSaver run for the AudioCacheService by handling its SAVED, CANCELLED and
 * ERROR broadcasts. A broadcast counts only when its FILENAME equals savingFile. Each outcome is
 * reported under the service's own actions, then saving and savingFile are cleared. Then any file
 * that queueLoad parked in pendingFile is loaded, so a switch to another cache file goes ahead
 * whether the save succeeded, was cancelled or failed.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.selrofen.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastSaved(filename);
                this.service.saving = false;
                // Clearing savingFile lets startSaving accept the same name again, since its guard
                // rejects a name equal to savingFile.
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    // Example: pendingFile "b.dat" and loadingFile "" start a load of "b.dat", and
                    // loadCache itself clears pendingFile.
                    this.service.loadCache(this.service.pendingFile);
                    // Also cleared when loadCache declined, for example because the same file was
                    // already loading, so a stale request is not retried later.
                    this.service.pendingFile = "";
                }
            }
        } else if ("com.selrofen.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        } else if ("com.selrofen.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
    }
}
