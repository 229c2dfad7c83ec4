/*
 * Turns a cache file written by AudioCacheSaver back into an AudioCacheMap and sends it to whoever
 * listens. The data is read with AudioCacheMap.read, which expects the layout that
 * AudioCacheMap.write produces.
 */
package com.selrofen.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named cache file from the app's private files, one request at a time on the worker
 * thread, and broadcasts LOADED with the map parcelled, or ERROR, with the file name. A file not
 * written yet loads as an empty cache, so the service then saves to it.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_LOADED = "com.selrofen.app.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.selrofen.app.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE = "com.selrofen.app.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.selrofen.app.extra.FILENAME";

	public AudioCacheLoader() {
		// The name is given to the worker thread.
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The filename goes on the reply in both outcomes, so receivers can match it to their
			// request.
			Intent i = new Intent();
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			try {
				AudioCacheMap cache;
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
					try {
						// A truncated file makes the DataInputStream reads throw EOFException,
						// which is an IOException, so it broadcasts ERROR.
						cache = AudioCacheMap.read(in);
					} finally {
						// Closed in finally, so a failed read still releases the file.
						in.close();
					}
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap();
				}
				i.setAction(BROADCAST_LOADED);
				// The receiver gets a separate map rebuilt by CREATOR from the parcel.
				i.putExtra(EXTRA_AUDIO_CACHE, cache);
			} catch (IOException | IllegalArgumentException e) {
				// IllegalArgumentException: a state name that is not a CacheState.
				e.printStackTrace();
				i.setAction(BROADCAST_ERROR);
			}
			sendBroadcast(i);
		}
	}
}
