/*
 * Runs as an Android Service that owns the audio cache and implements CacheStore by delegating to
 * its cache field, with empty defaults when that field is null. Work goes to other services by
 * intent: FileDownloader fetches audio, AudioCacheSaver writes the cache and AudioCacheLoader
 * reads it. Their outcomes return through the three receivers registered in onCreate. Those
 * receivers update the shared fields saving, savingFile, loading, loadingFile, loadedFile and
 * pendingFile, and the service re-announces results under its own AudioCache actions. Switching
 * cache files is a save followed by a load: queueLoad saves the current file first, and the saver
 * receiver loads pendingFile afterwards.
 */
package com.selrofen.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	CacheListener listener;
	
	/**
	 * Declared as CacheStore, but startSaving casts it to AudioCacheMap. It is null after
	 * onDestroy, which is why every delegating method checks it.
	 */
	CacheStore cache;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	
	/**
	 * Marks a file to be loaded when the current saving operation completes.
	 */
	String pendingFile = "";

	/**
	 * Name of the cache file last loaded. When empty, queueLoad loads directly instead of saving
	 * first.
	 */
	String loadedFile = "";

	boolean saving;

	/**
	 * Null until onCreate sets it to "". startSaving calls equals on the requested name, so null
	 * is harmless there.
	 */
	String savingFile;

	boolean loading;

	String loadingFile;
	/**
	 * Example: with savingFile "a.dat", a request for "a.dat" is ignored, while "b.dat" starts a
	 * second save and replaces savingFile, so the saver receiver then acts only on "b.dat".
	 */
	private void startSaving(String filename) {
		if (filename != null && filename.length() > 0 && cache != null  && 
				!filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.selrofen.app.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.selrofen.app.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	
	/**
	 * Returns the cache item for the given address.
	 * @param uri the address of the audio file to read
	 * @return the cache item associated with the address 
	 */
	@Override
	public CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	/**
	 * Returns the full path to the cache directory.
	 */
	@Override
	public String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	
	@Override
	public void setProgressWithStatus(String uri, int progress,
			CacheState status) {
		if (cache != null) {
			cache.setProgressWithStatus(uri, progress, status);
		}
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	/**
	 * Uses the same extra keys as FileDownloader's DOWNLOADED broadcast, so receivers read both
	 * alike.
	 */
	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.selrofen.app.extra.TO_PATH", toPath);
		intent.putExtra("com.selrofen.app.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * Requests that the Service downloads a URI. If the item is already cached
	 * and overwrite is false, an ALREADY_IN_CACHE broadcast is sent and no download
	 * is queued. Otherwise, if downloading is allowed, the URI is passed to the
	 * FileDownloader.
	 * @param uri the address of the file to download
	 * @return true if the item was found in the cache or a download was started
	 */
	public boolean requestDownload(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			// An item marked cached whose file has gone missing falls through and is downloaded
			// again.
			if (!overwrite && cache.isCached(uri)) {
				String filename = cache.getPath(uri); 
				if (new File(filename).exists()) {
					cache.setStatus(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.selrofen.app.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.selrofen.app.extra.FROM_URI", uri);
					intent.putExtra("com.selrofen.app.extra.TO_PATH", filename);
					intent.putExtra("com.selrofen.app.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			// Reached when overwrite is requested, the item is not cached, or its file is missing.
			if (PlaybackPrefs.canDownload()) {
				// The status is set to QUEUED before the path is generated. cancelDownload leaves
				// QUEUED items alone.
				cache.setStatus(uri, CacheState.QUEUED);
				File dir = new File(cache.getCacheDirectory());
				// The cache directory may not exist yet, and the downloader writes inside it.
				dir.mkdirs();
				// A fresh path is stored for every download, and TO_PATH below reads it back from
				// the cache.
				cache.setPath(uri, cache.generatePath(uri));
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.selrofen.app.extra.FROM_URI", uri);
				intent.putExtra("com.selrofen.app.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("com.selrofen.app.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.selrofen.app.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.selrofen.app.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.selrofen.app.extra.UNACCEPTABLE_MIME_TYPES", 
						unacceptableMimeTypes);
				startService(intent);
				return true;
			}
		}
		// False when there is no cache, the address is null or empty, or downloading is not
		// allowed and no existing file was found.
		return false;
	}
	
	/**
	 * Raises an error broadcast with an empty file name.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * STATUS carries the enum constant's name, so a receiver can rebuild it with
	 * CacheState.valueOf.
	 */
	void broadcastStatusChange(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.STATUS", status.name());
		intent.putExtra("com.selrofen.app.extra.FILE", file);
		sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.selrofen.app.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	@Override
	public boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	void broadcastDeleted(String fromUri, String lastPath) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.selrofen.app.extra.TO_PATH", lastPath);
		sendBroadcast(intent);
	}

	/**
	 * Returns a value that indicates whether the specified URI has been
	 * downloaded.
	 * 
	 * @param uri the address of the file
	 * @return true if the address is associated with a downloaded audio file
	 */
	@Override
	public boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	/**
	 * Returns a value that indicates the current cache state of
	 * the given URI.
	 */
	@Override
	public CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}
	
	/**
	 * Shares the ERROR action with broadcastError and broadcastFileError, and only this one sets
	 * ERROR_MESSAGE.
	 */
	void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.selrofen.app.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	/**
	 * Returns the filename for the supplied URI.
	 * @param uri the address to process
	 * @return a filename
	 */
	@Override
	public String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	/**
	 * Generates a path for the given URI.
	 * @param uri the address to process
	 * @return a path for the URI
	 */
	@Override
	public String generatePath(String uri) {
		return cache != null ? cache.generatePath(uri) : "";
	}

	/**
	 * The cache exists from construction, and onCreate replaces it only if it is null or
	 * AudioCacheMap.EMPTY.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
	}
	
	/**
	 * A name equal to loadingFile is not requested twice while that load is outstanding. The
	 * loader receiver later clears loadingFile.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null &&
				!filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.selrofen.app.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			// A pending entry for the file now loading is consumed here, so the saver receiver
			// will not load it a second time.
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Example: loadedFile "" loads "b.dat" at once. Requesting "a.dat" while "a.dat" is loaded
	 * drops any pending file. Requesting "b.dat" while "a.dat" is loaded parks "b.dat" and saves
	 * "a.dat", and the load follows that save's broadcast, even if a save of "a.dat" was already
	 * running and startSaving ignored this one.
	 */
	public void queueLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			}
			else if (filename.equals(loadedFile)) {
				pendingFile = "";
			} else {
				pendingFile = filename; // store the pending file
				startSaving(loadedFile); // save the currently loaded cache file							
			}
		}
	}
	
	/**
	 * Only an item in DOWNLOADING gets a CANCEL intent, and QUEUED or any other state is left
	 * unchanged.
	 */
	public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = cache.getStatus(uri);
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.selrofen.app.FileDownloader.action.CANCEL", null, 
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.selrofen.app.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns true for any cached item while downloads are allowed, including when its path is
	 * empty and nothing is done.
	 */
	public boolean deleteCache(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			if (PlaybackPrefs.canDownload() && cache.isCached(uri)) {
				String fileName = cache.getPath(uri);
				if (fileName != null && fileName.length() > 0) {
					// An existing file goes to a FileCheckTask with a DeleteCallback for this
					// address. A missing file only resets the item to not downloaded and READY.
					if (new File(fileName).exists()) {
						new FileCheckTask(new DeleteCallback(this, uri, fileName)).execute(fileName);
					} else {
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FILENAME", filename);
		sendBroadcast(intent);
	}


	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Sends the same ERROR action as broadcastErrorMessage, with FILE set to a name and no
	 * ERROR_MESSAGE.
	 */
	void broadcastFileError(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selrofen.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selrofen.app.extra.FILE", filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind (Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// A missing FILENAME for SAVE_CACHE or LOAD_CACHE falls back to the same default cache
		// file name.
		if (action.equals("com.selrofen.app.AudioCache.action.START")) {
			// nothing to do
		}
		else if (action.equals("com.selrofen.app.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
			if (filename == null || filename.length() == 0) { 
				filename = "com.selrofen.app_cache.dat";
			}
			startSaving(filename);
		}
		else if (action.equals("com.selrofen.app.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.selrofen.app.extra.FILENAME");
			if (filename == null || filename.length() == 0) { 
				filename = "com.selrofen.app_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("com.selrofen.app.AudioCache.action.SET_ITEM")) {
			// not handled
		}
		else if (action.equals("com.selrofen.app.AudioCache.action.DOWNLOAD")) {
			requestDownload(intent.getStringExtra("com.selrofen.app.extra.FROM_URI"), 
					intent.getBooleanExtra("com.selrofen.app.extra.OVERWRITE", false), 
					intent.getBooleanExtra("com.selrofen.app.extra.AUTOPLAY", false));
		}
		else if (action.equals("com.selrofen.app.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.selrofen.app.extra.FROM_URI");
			deleteCache(uri);
		}
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return Service.START_NOT_STICKY;
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }
	
	@Override
	public void onCreate() {
		// The constructor already created a cache, so a new one is made only if it is missing or
		// is the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) { 
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selrofen.app.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.selrofen.app.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.selrofen.app.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.selrofen.app.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selrofen.app.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.selrofen.app.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.selrofen.app.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// The saving state is reset when the receiver is registered, because results of
				// earlier saves can no longer arrive.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selrofen.app.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.selrofen.app.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.selrofen.app.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 a context-registered receiver can be marked not exported, so it gets no
		// broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// All three receivers are unregistered before the final save, so no SAVED broadcast from
		// that save reaches this service.
		if (downloaderReceiver != null  ) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile here keeps startSaving's same-name guard from blocking the final
			// save of loadedFile.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Must run before cache is set to null, because startSaving needs a cache to put in the
		// intent. It does nothing when loadedFile is empty.
		startSaving(loadedFile); // persist the current cache state
		if (cache != null) {
			// The listener is detached before the cache reference is dropped.
			cache.setListener(null);
		}
		cache = null;
	}
}
