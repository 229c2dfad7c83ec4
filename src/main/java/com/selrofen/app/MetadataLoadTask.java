/*
 * Reads the tags of an audio asset off the main thread and passes a TrackInfo to a listener.
 * doInBackground uses MediaMetadataRetriever to extract title, artist, album, year, duration and
 * genre from the first descriptor. onPostExecute delivers the result only if the task was not
 * cancelled and a listener is set, and onCancelled drops the listener.
 */
package com.selrofen.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Integer, TrackInfo> implements BackgroundTask
{
	private TrackInfoListener callback;
	
	public MetadataLoadTask(TrackInfoListener listener)
	{
		callback = listener;
	}
	
	@Override
	protected final TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		return extractMetadata(params);
	}
	
	@Override
	protected final void onPostExecute(TrackInfo info)
	{
		if (!isCancelled())
		{
			if (callback != null)
			{
				callback.onTrackInfo(info);
			}
		}
	}
	
	@Override
	protected final void onCancelled()
	{
		// Dropping the listener on cancel releases the reference to it; onPostExecute checks
		// isCancelled as well.
		callback = null;
	}
	
	private static TrackInfo extractMetadata(AssetFileDescriptor... descriptors)
	{
		// Starts from TrackInfo.empty(), which is what comes back when the first descriptor is
		// null or extraction throws.
		TrackInfo trackInfo = TrackInfo.empty();
		
		// Only the first descriptor is read and any others are ignored; an empty argument array
		// throws ArrayIndexOutOfBoundsException at this check.
		if (descriptors[0] != null)
		{
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			try
			{
				// The start offset and length limit the retriever to this asset's slice of the
				// file descriptor rather than the whole file.
				metaRetriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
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
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// release runs in finally, so the retriever is freed on both success and failure;
				// an IOException from release is only printed.
				try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		return trackInfo;
	}
}
