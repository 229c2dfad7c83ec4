/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, its asset
 * folder and the sound type, copies the audio into shared storage, and sets it as the default only
 * when the media store returns an entry. Every failure is caught, including the exception from a
 * missing item extra, so a broadcast always goes out.
 */
package com.selrofen.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (a bundled asset under its playlist's folder, or a local file) to the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with the media store and makes it
 * the default sound of that type. The result is broadcast in the default category: RINGTONE_SET,
 * or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.selrofen.app.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.selrofen.app.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.selrofen.app.SetRingtoneService.RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = "com.selrofen.app.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.selrofen.app.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR and changes only after the default sound has been set without an
		// exception.
		String action = BROADCAST_ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// Without a type extra, the track becomes the ringtone.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

			Uri uri = saveToSharedStorage(item, folder, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	/**
	 * Returns the media store entry of the copy, or null when the media store refused it. From
	 * Android 10 on, shared storage is written through the media store, which picks the file path
	 * itself; before that the file is written to the public folder and its path registered.
	 */
	private Uri saveToSharedStorage(AudioItem item, String folder, int type) throws IOException {
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		// The file name is the last path segment of the item's uri: "sounds/Bell.MP3" gives
		// "Bell.MP3".
		String name = new File(item.getUri()).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		// Exactly one of the three flags is true for each of the three known types.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		// Asset uris are relative to the playlist's asset folder; other items are file paths.
		InputStream in = item.isAsset()
				? getAssets().open(folder + "/" + item.getUri())
				: new FileInputStream(item.getUri());
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row is created before the bytes are written. A null uri skips the copy and
				// leads to the ERROR broadcast.
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, resolver.openOutputStream(uri));
				}
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// mkdirs does nothing when the folder already exists.
			dir.mkdirs();
			File file = new File(dir, name);
			// An existing file with the same name is overwritten.
			copy(in, new FileOutputStream(file));
			// Before Android 10, the media store is told the file path through the DATA column.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			// copy closes only the output stream, so the input stream is closed here on every
			// path.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
