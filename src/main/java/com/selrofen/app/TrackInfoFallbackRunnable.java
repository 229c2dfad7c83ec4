package com.selrofen.app;

/**
 * Only the item's title and description are filled; artist, album, year and listener text stay blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio74201 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio74201 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio74201.clearPendingTrack(activity);
        // The lookup task is done; dialog 2 shows the values below once they are all set.
        Audio74201.clearLoadTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio74201.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
