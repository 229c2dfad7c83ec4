/*
 * Fills the Audio74200 track info fields from the item alone, with no lookup, and opens dialog 2
 * after removing dialog 3.
 */
package com.selrofen.app;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class ShowDialogRunnable implements Runnable {
    final Audio74200 activity;
    final AudioItem item;
    
    ShowDialogRunnable(Audio74200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        
        activity.trackInfoItem = null;
        // Clearing the task means TaskCancelListener finds nothing to cancel.
        activity.infoTask = null;
        
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoDescription = item.getDescription();
        
        // A zero offset makes ScrollToPositionRunnable open the dialog at the top.
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}
