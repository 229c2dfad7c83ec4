/*
 * Takes the looked-up track info for an item, removes dialog 3, clears the pending track and
 * infoTask, fills the track info fields and shows dialog 2. A null result leaves artist, album and
 * year empty. The title and description always come from the item, and the status text is always
 * cleared.
 */
package com.selrofen.app;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio74199 activity;
    final AudioItem item;

    TrackInfoCallback(Audio74199 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        activity.removeDialog(3);
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.getTitle();
        if (ti != null)
        {
            activity.trackInfoArtist = ti.getArtist();
            activity.trackInfoAlbum = ti.getAlbum();
            activity.trackInfoYear = ti.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
