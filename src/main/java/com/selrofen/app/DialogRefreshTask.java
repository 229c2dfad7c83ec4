package com.selrofen.app;

/**
 * Shows dialog 2 with only the title and path set. Here prepareTrackInfoDialog runs before the
 * fields are filled.
 */
final class DialogRefreshTask implements Runnable
{
    final Audio74196 activity;
    final AudioItem item;
    DialogRefreshTask(Audio74196 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio74196.resetTrackInfo(activity);
        Audio74196.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = item.getPath();
        Audio74196.populateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
