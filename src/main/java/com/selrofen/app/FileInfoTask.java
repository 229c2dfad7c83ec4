/*
 * Builds a TrackInfo from a file's tags on a worker thread and passes it to the listener on the
 * main thread; cancelling drops the listener, so no result is delivered after a cancel.
 */
package com.selrofen.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads tags from a local file in the background and hands them to the listener unless cancelled.
 */
public final class FileInfoTask extends AsyncTask<String, Integer, TrackInfo> implements BackgroundTask
{
	/**
	 * Not final, because onCancelled sets it to null.
	 */
	private TrackInfoListener callback;
	
	public FileInfoTask(TrackInfoListener listener)
	{
		callback = listener;
	}
	
	@Override
	protected final TrackInfo doInBackground(String... params)
	{
		// Only the first path is read.
		return extractMetadata(params[0]);
	}
	
	@Override
	protected final void onPostExecute(TrackInfo info)
	{
		// The null check skips delivery once the task has been cancelled.
		if (callback != null)
		{
			callback.onTrackInfo(info);
		}
	}
	
	@Override
	protected final void onCancelled()
	{
		callback = null;
	}
	
	private static TrackInfo extractMetadata(String path)
	{
		TrackInfo trackInfo = TrackInfo.empty();
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		
		try
		{
			metaRetriever.setDataSource(path);
			// Each tag that is absent from the file comes back as null and is passed to the
			// builder as such; the duration is the length in milliseconds, as text.
			trackInfo = new TrackInfoBuilder().
					title(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).
					// Fall back to the album artist when no artist is set.
					artist(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).
					album(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).
					year(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).
					duration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).
					genre(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).
					build();
		}
		catch (RuntimeException e)
		{
			// An unreadable file yields the empty track info.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// release runs on success and on failure alike, freeing the retriever; its own
				// IOException is only printed.
				metaRetriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return trackInfo;
	}
}
