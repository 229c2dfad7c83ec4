/*
 * Runs each download request on IntentService's single worker thread, one after another, and
 * reports its course as broadcasts: DOWNLOADING once the response is accepted, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent sets cancelledUri on the main thread, and the copy loop,
 * reading that field between buffers, stops when it names the address being fetched.
 */
package com.selrofen.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one address to one file per intent, on the worker thread. Cancel is acted on in
 * onStartCommand, since a queued intent would only run after the download it should stop.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.selrofen.app.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "com.selrofen.app.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.selrofen.app.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.selrofen.app.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.selrofen.app.FileDownloader.broadcast.ERROR";

	/**
	 * The same extra keys are read from a request and written into the result broadcasts, so
	 * FROM_URI and TO_PATH mean the same in both.
	 */
	private static final String EXTRA_FROM_URI = "com.selrofen.app.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.selrofen.app.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.selrofen.app.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.selrofen.app.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.selrofen.app.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selrofen.app.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.selrofen.app.extra.ERROR_MESSAGE";

	/**
	 * The address whose download is to stop; volatile because onStartCommand runs on the main
	 * thread while the download runs on the worker thread.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		// The name is given to the worker thread.
		super("FileDownloader");
	}

	/**
	 * Every broadcast is built here, so each carries the source address under FROM_URI and
	 * listeners can tell downloads apart.
	 */
	private Intent result(String action, String uri) {
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		return i;
	}

	private void broadcastError(String uri, String message) {
		Intent i = result(BROADCAST_ERROR, uri);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(i);
	}

	/**
	 * The file is written in place; a cancelled or failed download deletes what was written.
	 */
	private void download(Intent intent) {
		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		final String path = intent.getStringExtra(EXTRA_TO_PATH);
		final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final File file = new File(path);
		// A cancel left from an earlier download is cleared, so only a CANCEL that arrives after
		// this point can stop this one.
		cancelledUri = null;

		// Without OVERWRITE an existing file is kept and reported as an ERROR before any
		// connection is opened.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcastError(uri, "File already exists: " + path);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; any status but 200, such as 206 or 404, ends as
			// an ERROR like "HTTP 404 Not Found".
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(uri, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// The media type is compared without parameters such as the charset.
			String type = connection.getContentType();
			// The list must hold lower-case types without parameters: "Audio/MPEG; charset=x"
			// becomes "audio/mpeg" before the lookup. A missing Content-Type or missing list lets
			// the download go on.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				broadcastError(uri, "Unacceptable content type: " + type);
				return;
			}

			// DOWNLOADING goes out only after the status and type checks pass, with the path where
			// the file is being written.
			Intent downloading = result(BROADCAST_DOWNLOADING, uri);
			downloading.putExtra(EXTRA_TO_PATH, path);
			sendBroadcast(downloading);

			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The flag is checked after each read and before its write, so a cancel stops
					// the copy within one buffer of at most 8192 bytes and the bytes just read are
					// dropped.
					if (uri.equals(cancelledUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				// Both streams are closed before the file is deleted or announced, so a DOWNLOADED
				// file is complete on disk.
				out.close();
				in.close();
			}

			if (cancelled) {
				file.delete();
				sendBroadcast(result(BROADCAST_CANCELLED, uri));
			} else {
				Intent downloaded = result(BROADCAST_DOWNLOADED, uri);
				downloaded.putExtra(EXTRA_TO_PATH, path);
				downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
				sendBroadcast(downloaded);
			}
		} catch (IOException e) {
			// Any IOException, including one raised before the output was opened, deletes the file
			// at the path and sends the exception text as the ERROR message.
			file.delete();
			broadcastError(uri, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL has been acted on in onStartCommand.
		if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
			download(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread as the intent arrives, so it takes effect while an
			// earlier download is still running; the field holds one address, so a later CANCEL
			// replaces an earlier one.
			cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
		}
		// The super call still queues the CANCEL intent, which onHandleIntent later skips.
		return super.onStartCommand(intent, flags, startId);
	}
}
