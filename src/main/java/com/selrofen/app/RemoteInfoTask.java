/*
 * Fetches the stream server's status page on a background thread, parses it into a StreamMetadata
 * and, on the UI thread, passes it to the listener. Any IO or parsing failure becomes the shared
 * empty instance, so the listener always gets a value unless the task was cancelled, which clears
 * the listener.
 */
package com.selrofen.app;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server in the background and hands it to the listener unless
 * cancelled. The server answers GET /7.html with one line, HTML tags around it aside:
 * current,status,peak,max,unique,bitrate,songtitle (the song title may hold commas).
 * A failed request or an unreadable line yields StreamMetadata.empty().
 */
public final class RemoteInfoTask extends AsyncTask<String, Integer, StreamMetadata> implements BackgroundTask
{
	private MetadataListener callback;
	
	public RemoteInfoTask(MetadataListener listener)
	{
		callback = listener;
	}
	
	@Override
	protected final StreamMetadata doInBackground(String... params)
	{
		try
		{
			// params[0] is the stream's own URI; only its protocol, host and port are used.
			return parseStatus(fetchStatus(params[0]));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			// Among others, this catches the NumberFormatException that parseStatus throws for a
			// non-numeric field.
			e.printStackTrace();
		}
		return StreamMetadata.empty();
	}
	
	@Override
	protected final void onPostExecute(StreamMetadata metadata)
	{
		if (callback != null)
		{
			callback.onMetadataReceived(metadata);
		}
	}
	
	@Override
	protected final void onCancelled()
	{
		// Cleared so that a result that still arrives cannot reach the listener.
		callback = null;
	}
	
	private static String fetchStatus(String streamUri) throws IOException
	{
		// The status page sits at the root of the server that sends the stream.
		URL stream = new URL(streamUri);
		// A stream URI with no port gives -1, which URL treats as the protocol's default port.
		URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) status.openConnection();
		try
		{
			// Such servers send the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any answer other than 200 counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("status page: HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}
	
	private static StreamMetadata parseStatus(String page)
	{
		// Tags are stripped, then the text is split at most 7 ways. For example,
		// "<body>12,1,40,100,230,128,A, B</body>" gives current 12, status 1, peak 40, max 100,
		// unique 230, bitrate 128 and title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return StreamMetadata.empty();
		}
		// A field that is not a number throws NumberFormatException; doInBackground turns it into empty().
		return new StreamMetadata(fields[6],
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[5].trim()));
	}
}
