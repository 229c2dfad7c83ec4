/*
 * Takes a track info lookup result and shows it. It removes dialog 3 and clears the pending track,
 * then copies title and description from the item and artist, album and year from the result. It
 * resets the scroll, clears the load task and opens dialog 2.
 */
package com.selrofen.app;

final class TrackInfoLoadedHandler implements TrackInfoListener {

    final Audio74201 activity;
    final AudioItem item;

    TrackInfoLoadedHandler(Audio74201 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio74201.clearPendingTrack(activity);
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
        Audio74201.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The load task is cleared only after every field is set, just before dialog 2 opens.
        Audio74201.clearLoadTask(activity);
        activity.showDialog(2);
    }
}
