/*
 * Persists an AudioCacheMap handed over in an intent, in the layout that AudioCacheLoader reads
 * back.
 */
package com.selrofen.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled cache map to the named file in the app's private files, one request at a
 * time on the worker thread, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_SAVED = "com.selrofen.app.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.selrofen.app.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE = "com.selrofen.app.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.selrofen.app.extra.FILENAME";

	public AudioCacheSaver() {
		// The name is given to the worker thread.
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
			// Starts as ERROR and becomes SAVED only after the write and the close succeed, so a
			// missing map also reports ERROR.
			String action = BROADCAST_ERROR;
			if (cache != null) {
				try {
					// MODE_PRIVATE replaces any earlier file of that name instead of appending to
					// it.
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, MODE_PRIVATE)));
					try {
						cache.write(out);
					} finally {
						// Closing flushes the buffered stream, so a failure here also reports
						// ERROR.
						out.close();
					}
					action = BROADCAST_SAVED;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Intent i = new Intent();
			i.setAction(action);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		}
	}
}
