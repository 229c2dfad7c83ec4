/*
 * Background pass over the activity's playlist that brings each entry's cache record in line with
 * the files on disk and with what the playback service is doing. doInBackground clears stale
 * downloaded marks, re-requests queued downloads in continuous-cache mode, sets playing,
 * streaming, paused or stopped status, and returns whether any record changed. onPostExecute
 * refreshes the list adapter only when something changed.
 */
package com.selrofen.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaybackCacheTask extends AsyncTask {

    /**
     * Assigned after construction and must be set before the task runs, since doInBackground reads
     * it without a null check.
     */
    Audio74201 activity;

    PlaybackCacheTask() {
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean changed;
        // Without a playlist or cache service there is nothing to reconcile, and the task reports
        // no change.
        if(activity.playlist != null && activity.audioCacheService != null)
        {
            // When the cache is kept, tracks whose file is on disk keep their mark; every other
            // cached playlist entry loses it.
            boolean keepCache = PlaybackPrefs.isKeepCacheEnabled();
            boolean queueing = PlaybackPrefs.isContinuousCacheEnabled();
            // With a playback service bound, status marks are synced too; without one only
            // downloaded marks are checked.
            if(activity.audioService != null)
            {
                // The current item counts only when the activity shows the service's own playlist;
                // otherwise an empty item is used, so no entry is current.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem current;
                if(samePlaylist)
                    current = activity.audioService.getCurrentItem();
                else
                    current = AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                // isCancelled is checked on each step, so a cancel ends the pass early; changes
                // already made stay in the cache service.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item != null)
                    {
                        String id = item.getUri();
                        boolean isCurrent = item.isSameAs(current);
                        if(activity.audioCacheService.contains(id))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if(cacheItem.isDownloaded() && !(keepCache && Audio74201.isCached(activity, id)))
                            {
                                activity.audioCacheService.setDownloaded(id, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // In continuous-cache mode, a queued item that can download and is
                            // not a live stream is requested from the cache service again.
                            if(queueing && state == CacheState.QUEUED)
                            {
                                // The re-request leaves changed alone, so a pass that only
                                // requeues downloads does not refresh the list.
                                if(item.isDownloadable() && !item.getSource().isLiveStream())
                                    activity.audioCacheService.requestDownload(item.getUri(), false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A playing or streaming mark is reset to stopped on every entry
                                // except the service's current item, and on all entries when the
                                // playlists differ.
                                activity.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if(samePlaylist && isCurrent)
                        {
                            // A playing item is marked streaming or playing by isStreaming; only a
                            // non-playing one is checked for pause, and if neither holds its
                            // status is left as is.
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Only the downloaded marks are cleared here, by the same keep-cache rule as
                // above.
                int count = activity.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item != null)
                    {
                        String id = item.getUri();
                        if(activity.audioCacheService.contains(id) && activity.audioCacheService.getItem(id).isDownloaded() && !(keepCache && Audio74201.isCached(activity, id)))
                        {
                            activity.audioCacheService.setDownloaded(id, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // A cancelled task or an unchanged pass leaves the list as is.
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
