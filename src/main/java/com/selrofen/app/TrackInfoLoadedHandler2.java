package com.selrofen.app;

final class TrackInfoLoadedHandler2 implements TrackInfoListener {

    final Audio74202 activity;
    final AudioItem item;

    TrackInfoLoadedHandler2(Audio74202 activity, AudioItem it) {
        this.activity = activity;
        item = it;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio74202.clearTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year; title and genre always come from the item.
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
        // The listener statistics text is always cleared for track info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getGenre();
        Audio74202.formatTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio74202.refreshTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
