package com.selrofen.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the shown playlist that syncs cache entries with playback state and returns
 * Boolean true when any entry changed.
 */
final class CacheRefreshTask extends AsyncTask
{
	Audio65453 activity; 
	
	@Override
	protected final Object doInBackground( Object[] params) 
	{
		// A false result makes onPostExecute skip the list refresh.
		boolean changes = false;
		
		// Sanity checks.
		if(( activity.playlist  == null) || ( activity.audioCacheService == null))
			return new Boolean( false);
		
		// Get some important info.
		boolean keepInCache = PlaybackPrefs.isKeepCacheEnabled();
		boolean shouldPreload = PlaybackPrefs.isContinuousCacheEnabled();
		
		AudioService svc = activity.audioService;
		
		// Do some stuff if a playlist is active/loaded.
		if( svc != null) 
		{				
			boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( svc.getPlaylist());
			// With another playlist in the service, comparing against the empty item makes no
			// entry current.
			AudioItem currentItem = isCurrentPlaylist ? svc.getCurrentItem() : AudioItem.empty();
			int count = activity.playlist.size();
			
			// Checking isCancelled on each pass lets a cancelled task stop part way through.
			for( int idx = 0; (idx < count) && !isCancelled(); idx++ )
			{
				AudioItem item = activity.playlist.getItem( idx);
				
				if( item == null) continue;
				
				// Cache entries are keyed by getUri, the same key passed to requestDownload.
				String location = item.getUri();
				boolean isCurrentItem = item.isSameAs( currentItem);
								
				if( activity.audioCacheService.contains( location))
				{
					CacheItem ci = activity.audioCacheService.getItem( location);
					
					// Drop downloaded items from the cache unless they are to be kept and their file is still there.
					if( ci.isDownloaded())
					{
						if( !( keepInCache && activity.isTrackCached( location)))
						{
							activity.audioCacheService.setDownloaded( location, false);
							changes = true;
						}
					}
					
					CacheState status = ci.getState();
					
					// Queued items get downloaded when preloading; stale playing states get reset.
					if( shouldPreload && ( status == CacheState.QUEUED))
					{
						// Note: Filters out items marked for streaming.
						if( item.isDownloadable() && !item.getSource().isLiveStream())
							activity.audioCacheService.requestDownload( item.getUri(), false, false);
					}
					else if(( status == CacheState.PLAYING) || ( status == CacheState.STREAMING))
					{
						if( !isCurrentPlaylist || !isCurrentItem)
						{
							activity.audioCacheService.setStatus( location, CacheState.STOPPED);
							changes = true;
						}
					}
				}
				
				// If this is the active playlist and this item was the last item to
				// start playback we need to update the status text to indicate that
				// this item is playing or paused as appropriate.
				if( isCurrentPlaylist && isCurrentItem)
				{
					// The status is set even when it is unchanged, so changes becomes true on
					// every run while something plays or is paused.
					if( svc.isPlaying())
					{
						if( svc.isStreaming())
						{
							activity.audioCacheService.setStatus( location, CacheState.STREAMING);
							changes = true;
						}
						else
						{
							activity.audioCacheService.setStatus( location, CacheState.PLAYING);
							changes = true;
						}
					}
					else if( svc.isPaused())
					{
						activity.audioCacheService.setStatus( location, CacheState.PAUSED);
						changes = true;
					}
				}
			}
		}
		// Without a playback service only the cache cleanup applies.
		else if( activity.playlist != null) 
		{
			// Without the service no item counts as current, so only the download flag is touched.
			int count = activity.playlist.size();
			
			for( int idx = 0; (idx < count) && !isCancelled(); idx++ )
			{
				AudioItem item = activity.playlist.getItem( idx);
				
				if( item == null) continue;
				
				String location = item.getUri();
								
				if( activity.audioCacheService.contains( location))
				{
					CacheItem ci = activity.audioCacheService.getItem( location);
					
					// Drop downloaded items from the cache unless they are to be kept and their file is still there.
					if( ci.isDownloaded())
					{
						if( !( keepInCache && activity.isTrackCached( location)))
						{
							activity.audioCacheService.setDownloaded( location, false);
							changes = true;
						}
					}					
				}
			}
		}
		
		return new Boolean( changes);
	}

	@Override
	protected final void onCancelled()
	{
		// DO NOTHING
	}

	@Override
	protected final void onPostExecute( Object result) 
	{
		Boolean changes = (Boolean) result;
		
		// A cancelled task never refreshes the list, even if entries changed.
		if( !isCancelled() && changes)
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter(); 
			// A null adapter skips the refresh.
			if( adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
