/*
 * Serialises a whole Playlist, including its items, play order, current index, modes and player
 * state, into one JSON object and restores it. write needs the playlist given to the constructor;
 * load fills the playlist that read returns, and the timestamp. The public volatile state is the
 * only channel between threads: the worker moves it to RUNNING and then to FINISHED or FAILED,
 * while another thread may set it to CANCELLED, which load checks between buffer reads. Missing
 * optional fields come back as null; a missing required field fails the load.
 */
package com.selrofen.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a playlist to a JSON file in the app's private files, with the time it was written, and
 * reads it back. The managers run it on their worker thread and cancel it from the main thread by
 * setting state to CANCELLED.
 */
public class PlaylistStorage {

    /**
     * Written both by the worker and by a cancelling thread, hence volatile; the is* methods only
     * read it.
     */
    public volatile TaskState state = TaskState.PENDING;
    /** When the file was written, in milliseconds since the epoch. */
    public long timestamp;

    /**
     * Set by the constructor for writing, or by a load that got far enough to parse the items.
     */
    private Playlist playlist;

    public PlaylistStorage() {
    }

    public PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException and an unreadable one
     * IOException; a file that is not a stored playlist leaves the storage failed.
     */
    public void load(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        String text;
        try {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Checking between 8 KB chunks lets a cancel stop a large read early; the partial
                // text is then discarded below.
                while ((n = in.read(buffer)) != -1 && state != TaskState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded only after all the bytes are in, so a multi-byte character split across
                // two chunks is not broken.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
        // A cancelled load leaves playlist and timestamp as they were.
        if (state == TaskState.CANCELLED) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            playlist = toPlaylist(json);
            timestamp = json.getLong("timestamp");
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            state = TaskState.FAILED;
        }
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * The playlist of the loaded file.
     */
    public Playlist read(Context context) {
        return playlist;
    }

    private static Playlist toPlaylist(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // optString with a null fallback returns null for an absent key. write leaves such
            // keys out, because Android's org.json removes the mapping when put is given a null
            // value. uri and source are required, and getString throws if either is missing.
            AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                    o.optString("description", null), PlayerType.valueOf(o.getString("source")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // id is required; name and folder are optional.
        Playlist p = new Playlist(json.getString("id"), json.optString("name", null),
                json.optString("folder", null), items);
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.artist = json.optString("artist", null);
        p.genre = json.optString("genre", null);
        JSONArray order = json.getJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            // Copies the saved order, position by position, into the playlist's own order array.
            p.order[i] = order.getInt(i);
        }
        p.currentIndex = json.getInt("currentIndex");
        // The three enums are stored by name, so valueOf needs the exact constant name that write
        // produced with name().
        p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.playerState = PlayerState.valueOf(json.getString("playerState"));
        return p;
    }

    public void write(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try {
            // The same value is kept both in the field and in the file, so a later load can be
            // compared with this write.
            timestamp = System.currentTimeMillis();
            JSONObject o = new JSONObject();
            o.put("timestamp", timestamp);
            o.put("id", playlist.getId());
            o.put("name", playlist.getName());
            o.put("folder", playlist.getFolder());
            o.put("title", playlist.getTitle());
            o.put("description", playlist.getDescription());
            o.put("artist", playlist.getArtist());
            o.put("genre", playlist.getGenre());
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                JSONObject entry = new JSONObject();
                entry.put("uri", item.getUri());
                entry.put("title", item.getTitle());
                entry.put("description", item.getDescription());
                entry.put("source", item.getSource().name());
                entry.put("artist", item.getArtist());
                entry.put("album", item.getAlbum());
                entry.put("year", item.getYear());
                items.put(entry);
            }
            o.put("items", items);
            JSONArray order = new JSONArray();
            for (int position : playlist.order) {
                order.put(position);
            }
            o.put("order", order);
            o.put("currentIndex", playlist.getCurrentIndex());
            o.put("playlistMode", playlist.getPlaylistMode().name());
            o.put("repeatMode", playlist.getRepeatMode().name());
            o.put("playerState", playlist.getPlayerState().name());
            // MODE_PRIVATE replaces any earlier file of this name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // UTF-8 matches the decoding in load.
                out.write(o.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Set only after the stream is closed, so FINISHED means the whole file was written.
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            state = TaskState.FAILED;
            // Wrapping lets callers handle a single exception type for every failure.
            throw new IOException(e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }
}
