/*
 * Turns parallel track arrays into a Playlist, fetching each remote list inline and adding its
 * entries where the entry stood. The setters return this and only fill fields; build reads them
 * once, in array order, then stamps the playlist with the modes and shuffles it last. The state,
 * the cancelled flag and the open connection are volatile because build runs on one thread while
 * cancel runs on another. cancel disconnects the live connection so a blocked read fails, and
 * build then returns null instead of a half-built list.
 */
package com.selrofen.app;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a playlist from a screen's four track arrays (files, titles, descriptions, track kinds).
 * A "playlist" entry names a remote list: building fetches it over HTTP and puts its entries in
 * its place. Screens build directly only when no entry needs fetching; the playlist managers
 * build on their worker thread, where cancel() stops a fetch that is under way.
 */
public class PlaylistExpander {

    private String id;
    private String name;
    private String title;
    private String description;
    private String artist;
    private String genre;
    /**
     * The four arrays are read by index together, so they must be the same length; the empty
     * defaults give a playlist with no items.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private ExpandMode expandMode;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClass;

    /**
     * build moves this from PENDING to RUNNING, then to FINISHED or FAILED; cancel sets CANCELLED
     * from another thread.
     */
    private volatile TaskState state = TaskState.PENDING;
    private volatile boolean cancelled;
    /**
     * Non-null only while fetch is reading, so that cancel has a connection to disconnect.
     */
    private volatile HttpURLConnection connection;

    /**
     * A screen's builder: the id comes from setPath, the tracks from setTracks.
     */
    public PlaylistExpander(Context context) {
    }

    /**
     * A manager's expander for the playlist with this id and name.
     */
    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The path is "folder/name", e.g. "Audio65453/playlist_1": the playlist's id is the whole
     * path, its bundled tracks are in the assets folder before the '/'.
     */
    public PlaylistExpander setPath(String path) {
        id = path;
        // With no '/', indexOf returns -1, so the name is the whole path.
        name = path.substring(path.indexOf('/') + 1);
        return this;
    }

    public PlaylistExpander setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes) {
        Resources resources = context.getResources();
        return withTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
    }

    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public PlaylistExpander setExpandMode(ExpandMode mode) {
        expandMode = mode;
        return this;
    }

    public PlaylistExpander setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    /**
     * The class name of the screen that shows the playlist.
     */
    public PlaylistExpander setOwnerClass(String className) {
        ownerClass = className;
        return this;
    }

    public PlaylistExpander setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public PlaylistExpander setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Returns null when a remote list cannot be fetched or read, or when cancelled.
     */
    public Playlist build() {
        state = TaskState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            // Checking cancelled between entries stops any further fetches once cancel has been
            // called.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (Playlist.KIND_PLAYLIST.equals(types[i])) {
                    // A playlist entry with an empty address is skipped and adds nothing.
                    if (files[i].length() > 0) {
                        items.addAll(fetch(files[i]));
                    }
                } else {
                    // Locale.US keeps the upper-casing independent of the device language. A kind
                    // with no matching PlayerType throws IllegalArgumentException, which the
                    // RuntimeException branch handles.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            PlayerType.valueOf(types[i].toUpperCase(Locale.US))));
                }
            }
        } catch (IOException e) {
            // After a cancel, the state stays CANCELLED instead of being overwritten with FAILED.
            if (!cancelled) {
                state = TaskState.FAILED;
            }
            return null;
        } catch (RuntimeException e) {
            // A disconnect from cancel() may break the connection under the reading thread.
            if (!cancelled) {
                throw e;
            }
            return null;
        }
        // A cancel that arrives after the last entry still discards the result.
        if (cancelled) {
            return null;
        }
        int slash = id.indexOf('/');
        // The folder is the id up to the first '/': "Audio65453/playlist_1" gives "Audio65453",
        // and an id without '/' gives an empty folder.
        Playlist playlist = new Playlist(id, name, slash >= 0 ? id.substring(0, slash) : "", items);
        playlist.title = title;
        playlist.description = description;
        playlist.artist = artist;
        playlist.genre = genre;
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        // Shuffling comes after the modes are set and the item list is complete, so it also covers
        // fetched entries.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        state = TaskState.FINISHED;
        return playlist;
    }

    /**
     * A remote list is plain text, one entry per line: "url" or "url|title|description". Blank
     * lines and lines starting with '#' are skipped. An entry whose path starts or ends with
     * "/stream" is a live stream, any other a remote file.
     */
    private List<AudioItem> fetch(String address) throws IOException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // Published before reading so that a cancel during the read can disconnect it.
        connection = c;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // The limit of 3 keeps any further '|' inside the description: "u|T|a|b" gives the
                // description "a|b".
                String[] parts = line.split("\\|", 3);
                // Each entry must be an absolute URL. A malformed one throws
                // MalformedURLException, which is an IOException, so the whole build fails.
                String path = new URL(parts[0]).getPath();
                PlayerType source = path.startsWith("/stream") || path.endsWith("/stream")
                        ? PlayerType.STREAM : PlayerType.URL;
                items.add(new AudioItem(parts[0], parts.length > 1 ? parts[1] : null,
                        parts.length > 2 ? parts[2] : null, source));
            }
            in.close();
        } finally {
            // Runs on success, failure and cancel alike, and clears the field so that a later
            // cancel does not touch a finished connection.
            c.disconnect();
            connection = null;
        }
        return items;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * Called from another thread: marks the expander cancelled and breaks off a fetch under way.
     */
    public void cancel() {
        cancelled = true;
        state = TaskState.CANCELLED;
        // Reads the volatile field once, so fetch clearing it between the null check and the
        // disconnect cannot cause a null dereference.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
