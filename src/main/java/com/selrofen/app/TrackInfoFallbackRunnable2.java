package com.selrofen.app;

/**
 * Only the item's title and description are filled; artist, album, year and listener text stay blank.
 */
final class TrackInfoFallbackRunnable2 implements Runnable {

    final Audio74198 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable2(Audio74198 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // The lookup task is done; dialog 2 shows the values below once they are all set.
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
