package com.selrofen.app;

/**
 * Shows dialog 2 with only the title and description set. Here the info task is cleared before the
 * fields are filled.
 */
final class DialogRefreshTask implements Runnable
{
    final Audio74199 activity;
    final AudioItem item;
    DialogRefreshTask(Audio74199 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTrack = null;
        activity.infoTask = null;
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
