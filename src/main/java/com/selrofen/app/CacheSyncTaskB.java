/*
 * Compares the cache service's record for each playlist item with the playlist in the background
 * and refreshes the list when a record changed. Downloaded flags are cleared unless keep-cache
 * protects them, and queued items may be requested when prefetch is on. Items wrongly left playing
 * are stopped, and the service's current item gets its live state. Without an audio service, only
 * the downloaded flags are handled.
 */
package com.selrofen.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskB extends AsyncTask<Object, Void, Boolean>
{
    /**
     * Has to be assigned before execute, since the worker thread reads it without a null check and
     * onPostExecute fetches the adapter through it.
     */
    Audio74204 activity;

    @Override
    protected final Boolean doInBackground(Object... params)
    {
        // Set by each setDownloaded or setStatus call but not by requestDownload, so a prefetch on
        // its own does not trigger a list refresh.
        boolean changed = false;
        if (activity.playlist != null && activity.cacheService != null)
        {
            final boolean keepCache = PlaybackPrefs.isKeepCacheEnabled();
            final boolean prefetch = PlaybackPrefs.isContinuousCacheEnabled();
            // When false the else branch runs instead; it writes no status, because no item can be
            // current without a service.
            final boolean connected = activity.audioService != null;
            if (connected)
            {
                // When the service's playlist is not part of this one, currentItem is empty(), so
                // no entry counts as current.
                final boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                final AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int size = activity.playlist.size();
                // The loop checks isCancelled before each item and stops at once when it is set,
                // though earlier writes to the cache service remain.
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        final String id = item.getUri();
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.contains(id))
                        {
                            final CacheItem cacheItem = activity.cacheService.getItem(id);
                            if (cacheItem.isDownloaded())
                            {
                                // Example: keep-cache on with isCached true leaves the item
                                // downloaded; keep-cache off marks each downloaded item not
                                // downloaded and sets changed.
                                final boolean protectCache = keepCache && Audio74204.isCached(activity, id);
                                if (!protectCache)
                                {
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }
                            }
                            final CacheState state = cacheItem.getState();
                            // Prefetch only asks for queued items that are downloadable and not
                            // live streams.
                            if (prefetch && state == CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.getSource().isLiveStream())
                                    activity.cacheService.requestDownload(item.getUri(), false, false);
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                            {
                                // The state dates from before the current item is marked below, so
                                // a stale PLAYING or STREAMING on any non-current item is reset to
                                // STOPPED.
                                if (!playlistIsCurrent || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(id, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Applies whether or not the cache holds this id; it writes STREAMING or
                        // PLAYING while playing and PAUSED while paused, and leaves other states
                        // untouched.
                        if (playlistIsCurrent && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                final int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        final String id = item.getUri();
                        if (activity.cacheService.contains(id))
                        {
                            final CacheItem cacheItem = activity.cacheService.getItem(id);
                            if (cacheItem.isDownloaded())
                            {
                                final boolean protectCache = keepCache && Audio74204.isCached(activity, id);
                                if (!protectCache)
                                {
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    /**
     * Does nothing; after a cancel AsyncTask calls this rather than onPostExecute, so the adapter
     * is left as it is.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean result)
    {
        // The result is unboxed here and cannot be null, since doInBackground always returns a new
        // Boolean.
        if (!isCancelled() && result)
        {
            final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
