/*
 * Describes one playable track and can travel inside intents, as AudioService's play-if-paused
 * action shows. For playback, a track's identity is its uri together with its source type. The
 * title, the description and the package-level artist, album and year play no part in that
 * identity.
 */
package com.selrofen.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is, what kind of source that is, and its texts.
 */
public class AudioItem implements Parcelable {

    /**
     * A single shared instance, so empty() never allocates.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, PlayerType.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final PlayerType source;
    /**
     * Package-private and mutable, and set after construction. The parcel carries these three
     * after the four constructor values.
     */
    String artist;
    String album;
    String year;

    public AudioItem(String uri, String title, String description, PlayerType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public PlayerType getSource() {
        return source;
    }

    public boolean isAsset() {
        return source == PlayerType.ASSET;
    }

    /**
     * A remote file can be downloaded to the cache; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        return source == PlayerType.URL;
    }

    /**
     * True when the uri is an address others can open, so a share may include it.
     */
    public boolean hasLink() {
        return source == PlayerType.URL || source == PlayerType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // Titles are ignored, so an item with the same uri and source but a new title counts as
        // the same track; a null other gives false.
        return other != null && uri.equals(other.uri) && source == other.source;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item never do, in either order.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // source must not be null here, since name() is called on it; it is read back with
        // valueOf.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order of
            // uri, title, description and source.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
