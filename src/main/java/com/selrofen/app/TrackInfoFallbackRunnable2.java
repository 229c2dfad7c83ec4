package com.selrofen.app;

/**
 * Only the item's title and genre are filled; artist, album, year and listener text stay blank.
 */
final class TrackInfoFallbackRunnable2 implements Runnable {

    final Audio74202 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable2(Audio74202 activity, AudioItem it) {
        this.activity = activity;
        item = it;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio74202.clearTrackInfo(activity);
        // Views are refreshed here right after clearing, before the new values are assigned.
        Audio74202.refreshTrackInfoViews(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getGenre();
        Audio74202.formatTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
