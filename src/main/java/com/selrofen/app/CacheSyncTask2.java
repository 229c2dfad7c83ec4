package com.selrofen.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * A background task that brings the cache entries of the playlist in line
 * with the current playback state.
 * 
 * Responsibilities:
 * - Unmark cache entries unless they are kept
 * - Update cache state for currently playing item (PLAYING/STREAMING/PAUSED)
 * - Reset entries that are marked as playing but are no longer current
 * - Re-queue queued items whose download is not complete
 */
final class CacheSyncTask2 extends AsyncTask {
    /**
     * Must be set before execute(); both doInBackground and onPostExecute dereference it with no
     * null check.
     */
    Audio74199 activity;
    
    /**
     * Runs off the UI thread. Returns true only when at least one mark or state was changed, so
     * the list is redrawn only after a real change.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean hasChanges = false;
        
        // With no playlist or no cache service there is nothing to sync, and the result is false.
        if (activity.playlist != null && activity.cacheService != null) {
            // Get current user settings
            boolean keepCache = PlaybackPrefs.isKeepCacheEnabled();
            boolean autoCache = PlaybackPrefs.isContinuousCacheEnabled();
            
            if (activity.audioService != null) {
                // Service is running - respect current playback
                Playlist activePlaylist = activity.audioService.getPlaylist();
                boolean playlistActive = activity.playlist.isSamePlaylist(activePlaylist);
                // When the service plays another playlist, no item here can be current, so every
                // PLAYING or STREAMING entry below is reset to STOPPED.
                AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                
                int count = activity.playlist.size();
                // The size is read once. Cancellation is checked per item, so a cancelled pass
                // stops early and keeps the changes already made.
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break; // Task was cancelled
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    // Null slots are skipped rather than ending the pass.
                    if (item == null) {
                        continue;
                    }
                    
                    String targetId = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    
                    // Check cache status
                    if (activity.cacheService.contains(targetId)) {
                        CacheItem cached = activity.cacheService.getItem(targetId);
                        
                        // Unmark the entry unless it is kept
                        if (cached.isDownloaded()) {
                            // A marked entry stays marked only when the keep-cache preference is
                            // on and the item is kept in cache.
                            boolean preserve = false;
                            if (keepCache && activity.isCached(targetId)) {
                                preserve = true;
                            }
                            if (!preserve) {
                                activity.cacheService.setDownloaded(targetId, false);
                                hasChanges = true;
                            }
                        }
                        
                        // Handle different state updates
                        CacheState state = cached.getState();
                        // Re-queueing does not set hasChanges, so on its own it never refreshes
                        // the list.
                        if (autoCache && state == CacheState.QUEUED) {
                            // Re-queue downloadable items that are not live streams
                            if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                activity.cacheService.requestDownload(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // Reset inactive playing state
                            if (!playlistActive || !isCurrentItem) {
                                activity.cacheService.setStatus(targetId, CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                    }
                    
                    // Update currently playing item's cache state
                    if (playlistActive && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(targetId, CacheState.STREAMING);
                                hasChanges = true;
                            } else {
                                activity.cacheService.setStatus(targetId, CacheState.PLAYING);
                                hasChanges = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(targetId, CacheState.PAUSED);
                            hasChanges = true;
                        }
                    }
                }
            } else {
                // Service isn't available - only unmark entries
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break; // Task was cancelled
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    
                    String targetId = item.getUri();
                    
                    // Unmark entries that are not kept
                    if (activity.cacheService.contains(targetId)) {
                        CacheItem cached = activity.cacheService.getItem(targetId);
                        if (cached.isDownloaded()) {
                            boolean preserve = false;
                            if (keepCache && activity.isCached(targetId)) {
                                preserve = true;
                            }
                            
                            if (!preserve) {
                                activity.cacheService.setDownloaded(targetId, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
        }
        
        return new Boolean(hasChanges);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        // Refresh the list only if something changed and the task was not cancelled
        Boolean updated = (Boolean) result;
        // The adapter is notified only after a pass that changed something.
        if (!isCancelled() && updated) {
            // The list may have no adapter yet, so the null case is skipped.
            BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    protected final void onCancelled() {
    }
}
