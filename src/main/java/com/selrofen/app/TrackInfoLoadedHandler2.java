/*
 * Receives a track info lookup result and displays it. Dialog 3 is removed and the pending item
 * nulled, then title and description come from the item and artist, album and year from the
 * result. The scroll is reset, the loader cleared and dialog 2 opened.
 */
package com.selrofen.app;

final class TrackInfoLoadedHandler2 implements TrackInfoListener {

    final Audio74198 activity;
    final AudioItem item;

    TrackInfoLoadedHandler2(Audio74198 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year; title and description always come from the item.
        if(info != null)
        {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The loader is nulled only after all fields are filled, right before dialog 2 is shown.
        activity.trackInfoLoader = null;
        activity.showDialog(2);
    }
}
