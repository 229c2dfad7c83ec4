/*
 * Deletes the cached file at the first given path in the background; the callback runs only when
 * File.delete returned true, so a missing or undeletable file leaves the cache entry unchanged.
 */
package com.selrofen.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and runs the callback on the main
 * thread once it is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileCheckTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (deleted) {
            callback.run();
        }
    }
}
