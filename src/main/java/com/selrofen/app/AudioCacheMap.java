/*
 * Keeps the download state of each audio address: its status, local path, downloaded flag and
 * progress. It also moves that state to disk and between components. Reads go through getItem,
 * which returns CacheItem.empty() for an unknown address without adding it. Every setter goes
 * through entry, which creates the entry first. The file pair write/read and the parcel pair
 * writeToParcel/CREATOR use the same field order, so all four must change together.
 */
package com.selrofen.app;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries in memory. Setters add an entry for an address they do not know yet; the
 * listener is told when an entry's state changes and is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by the address string exactly as given, so two spellings of one address make two
	 * separate entries.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get or create. This is the only path that adds entries, and every setter and both readers
	 * use it.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown address is not added, so contains stays false after a read.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's own folder on external storage, which needs no permission to write.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.selrofen.app/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		// The listener is not told about this; only a change of state notifies it.
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String uri, int progress, CacheState status) {
		// Progress is stored before the status callback fires, so a listener that reads progress
		// sees the new value.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		CacheItem item = entry(uri);
		// Setting the same state again is silent. For example, setting one state twice in a row
		// notifies only once.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		entry(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The last segment of the address's path, or "" when it has none.
	 */
	@Override
	public String getFileName(String uri) {
		// For example, an address whose path ends in /music/song.mp3 gives song.mp3.
		String name = Uri.parse(uri).getLastPathSegment();
		return name != null ? name : "";
	}

	/**
	 * A path in the cache directory that no earlier call has given, ending in the file name.
	 */
	@Override
	public String generatePath(String uri) {
		// The random prefix keeps two files with the same name apart, giving a name of the form
		// <uuid>-song.mp3.
		return new File(getCacheDirectory(), UUID.randomUUID() + "-" + getFileName(uri)).getPath();
	}

	/**
	 * The format of the cache file: the entry count, then each address and entry.
	 */
	void write(DataOutputStream out) throws IOException {
		// writeUTF and name() cannot take null, so every entry needs a state and a path before it
		// is saved.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// Fields are read in the order write wrote them; a repeated address overwrites the
			// earlier entry.
			CacheItem item = map.entry(in.readUTF());
			item.state = CacheState.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same fields and order as write, with the boolean stored as the int 1 or 0.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeString(item.path);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				// Must mirror writeToParcel field for field.
				CacheItem item = map.entry(source.readString());
				item.state = CacheState.valueOf(source.readString());
				item.path = source.readString();
				item.downloaded = source.readInt() != 0;
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
