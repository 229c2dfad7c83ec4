/*
 * Turns a stream metadata result into the Audio74200 track info fields. It removes dialog 3,
 * clears the pending item, sets title, stats and description, then marks the info as shown and
 * opens dialog 2. All fields are assigned before showDialog(2) is called.
 */
package com.selrofen.app;

/**
 * Callback that receives stream metadata and shows it in the track info dialog.
 * 
 * Handles:
 * - Appending the current song title to the item title
 * - Formatting the stream info (status, listeners, bitrate)
 * - Managing dialog lifecycle and UI updates
 */
final class MetadataCallback implements MetadataListener {
    final Audio74200 activity;
    final AudioItem item;
    
    MetadataCallback(Audio74200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        activity.removeDialog(3);
        
        activity.trackInfoItem = null;
        
        // The empty instance is compared by identity; it, like null, gets the plain title and no
        // stats.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            
            // Example: item "A" with song "B" gives "A", a blank line, then "B". An empty song
            // title leaves only the item title.
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            
            StringBuilder shoutcastInfo = new StringBuilder();
            // Any nonzero status counts as online. Each stat line ends with the platform line
            // separator except the bitrate line, so the text has no trailing break.
            shoutcastInfo.append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(newLine);
            shoutcastInfo.append(activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newLine);
            shoutcastInfo.append(activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newLine);
            shoutcastInfo.append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newLine);
            shoutcastInfo.append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            activity.trackInfoShoutcast = shoutcastInfo.toString();
            
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        
        // Metadata has no artist, album or year, so these are blanked and no values from an
        // earlier dialog remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        
        activity.trackInfoDescription = item.getDescription();
        
        // Resetting to 0 makes ScrollToPositionRunnable open the dialog at the top.
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        // Clearing infoTask marks the lookup as done, so TaskCancelListener then finds nothing to
        // cancel.
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
