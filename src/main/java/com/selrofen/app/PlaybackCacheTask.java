package com.selrofen.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that syncs cache marks and play states with the playlist and player, returning
 * whether the list needs redrawing. activity must be assigned before execute(), as doInBackground
 * dereferences it unchecked.
 */
final class PlaybackCacheTask extends AsyncTask {

    Audio74201 activity;

    PlaybackCacheTask() {
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean changed;
        if(activity.playlist != null && activity.audioCacheService != null)
        {
            // When pinning is enabled, pinned tracks keep their mark; every other cached playlist
            // entry loses it.
            boolean keepPinned = PlaybackPrefs.isPinningEnabled();
            boolean queueing = PlaybackPrefs.isQueueingEnabled();
            if(activity.audioService != null)
            {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem current;
                // samePlaylist is rechecked wherever isCurrent is used, so this placeholder never
                // decides anything.
                if(samePlaylist)
                    current = activity.audioService.getCurrentItem();
                else
                    current = AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                // Cancellation is checked per item, so a cancelled pass stops midway with earlier
                // changes kept.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.get(i);
                    if(item != null)
                    {
                        String id = item.getId();
                        boolean isCurrent = item.isSameAs(current);
                        if(activity.audioCacheService.contains(id))
                        {
                            CacheItem cacheItem = activity.audioCacheService.get(id);
                            if(cacheItem.isMarked() && !(keepPinned && Audio74201.isTrackPinned(activity, id)))
                            {
                                activity.audioCacheService.setMarked(id, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // In queueing mode, a queued item that can download and has no
                            // complete local copy is taken off the queue.
                            if(queueing && state == CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.getLocalCopy().isComplete())
                                    activity.audioCacheService.setQueued(item.getId(), false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setState(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the service; if it is neither playing
                        // nor paused, its entry is left as is.
                        if(samePlaylist && isCurrent)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(id, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.audioCacheService.setState(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without a player only marks are cleared; play states are untouched.
                int count = activity.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.get(i);
                    if(item != null)
                    {
                        String id = item.getId();
                        if(activity.audioCacheService.contains(id) && activity.audioCacheService.get(id).isMarked() && !(keepPinned && Audio74201.isTrackPinned(activity, id)))
                        {
                            activity.audioCacheService.setMarked(id, false);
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
        // A cancelled task or an unchanged pass leaves the list as it is.
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
