/*
 * Runs on a background thread and walks the Audio74200 playlist item by item, checking each entry
 * in the audio cache service. It returns a Boolean that says whether any flag or status was
 * written, and onPostExecute refreshes the list adapter from it. The task reads and writes
 * activity fields shared with the UI thread. There are two passes: the full one while a playback
 * service is bound, and one that only clears the downloaded flag when none is bound.
 */
package com.selrofen.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * A background task that brings the cache entries of the playlist in line
 * with the current playback state.
 * 
 * Features:
 * - Unmark cache entries unless they are kept
 * - Update cache state for currently playing item
 * - Re-queue queued items whose download is not complete
 */
final class CacheSyncTaskAlt extends AsyncTask {
    /**
     * No constructor sets this, so the creator must assign it before execute; otherwise
     * doInBackground dereferences null.
     */
    Audio74200 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean hasChanges = false;

        // With no playlist or no cache service nothing is inspected, and the task reports false,
        // so the list is not refreshed.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both preferences are read once per run, so a change made during a run applies on the
            // next run.
            boolean keepCache = PlaybackPrefs.isKeepCacheEnabled();
            boolean continuousCache = PlaybackPrefs.isContinuousCacheEnabled();

            if (activity.audioService != null) {
                Playlist activePlaylist = activity.audioService.getPlaylist();
                boolean playlistActive = activity.playlist.isSamePlaylist(activePlaylist);
                // When the service plays another playlist, each entry is compared with the empty
                // item. Later checks also require playlistActive, so a match in that case changes
                // nothing.
                AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // A cancel stops the loop between items. Entries already written stay written,
                    // and hasChanges covers only the items processed so far.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String targetId = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (activity.audioCacheService.contains(targetId)) {
                        CacheItem cached = activity.audioCacheService.getItem(targetId);

                        // With keepCache off, every downloaded entry is unmarked. With it on, an
                        // entry keeps its flag only if isTrackCached reports it as cached.
                        if (cached.isDownloaded()) {
                            boolean preserve = false;
                            if (keepCache && activity.isTrackCached(targetId)) {
                                preserve = true;
                            }

                            if (!preserve) {
                                activity.audioCacheService.setDownloaded(targetId, false);
                                hasChanges = true;
                            }
                        }

                        CacheState state = cached.getState();
                        // With continuous caching off, a QUEUED entry matches neither branch and
                        // is left alone. A re-request never sets hasChanges, so on its own it does
                        // not refresh the list.
                        if (continuousCache && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getSource().isLiveStream()) {
                                activity.audioCacheService.requestDownload(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // Example: an entry still marked STREAMING while the service plays a
                            // different item in this playlist becomes STOPPED.
                            if (!playlistActive || !isCurrentItem) {
                                activity.audioCacheService.setStatus(targetId, CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                    }

                    // This step does not depend on contains, so the current item's status is
                    // written even without a cache entry. The status is rewritten on every run
                    // while the item is playing or paused, so hasChanges is then always true. When
                    // it is neither, nothing is written.
                    if (playlistActive && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(targetId, CacheState.STREAMING);
                                hasChanges = true;
                            } else {
                                activity.audioCacheService.setStatus(targetId, CacheState.PLAYING);
                                hasChanges = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(targetId, CacheState.PAUSED);
                            hasChanges = true;
                        }
                    }
                }
            } else {
                // Without a playback service only the downloaded flag is cleared; play states stay
                // as they are.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String targetId = item.getUri();
                    if (activity.audioCacheService.contains(targetId)) {
                        CacheItem cached = activity.audioCacheService.getItem(targetId);
                        if (cached.isDownloaded()) {
                            boolean preserve = false;
                            if (keepCache && activity.isTrackCached(targetId)) {
                                preserve = true;
                            }

                            if (!preserve) {
                                activity.audioCacheService.setDownloaded(targetId, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
        }

        // The flag is boxed because AsyncTask passes an Object to onPostExecute, which unboxes it.
        return new Boolean(hasChanges);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // The adapter is refreshed only when the run wrote something and the task has not been
        // cancelled.
        if (!isCancelled() && updated) {
            // The cast assumes the list adapter is a BaseAdapter; a missing adapter is skipped.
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
