package com.selrofen.app;

/**
 * Callback that receives track information and shows it in the track info dialog.
 * 
 * Handles:
 * - Taking artist, album and year from the received info
 * - Updating the track info dialog
 * - Managing dialog lifecycle and UI updates
 */
final class TrackInfoCallback2 implements TrackInfoListener {
    final Audio74200 activity;
    final AudioItem item;
    
    TrackInfoCallback2(Audio74200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Same order as MetadataCallback: remove dialog 3, reset, fill the fields, prepare, then
        // show dialog 2.
        activity.removeDialog(3);
        
        activity.trackInfoItem = null;
        
        activity.trackInfoTitle = item.getTitle();
        
        // A null result still shows the dialog, with only the title and description.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        // Track info carries no stream details, so this text is always empty here.
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoDescription = item.getDescription();
        
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
