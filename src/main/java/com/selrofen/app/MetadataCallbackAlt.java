/*
 * Fills the Audio74201 track info fields from a stream metadata result and opens dialog 2 after
 * removing dialog 3. The steps match the Audio74200 callback, but clearing the pending track, the
 * scroll and the load task goes through the static helpers clearPendingTrack, resetTrackInfoScroll
 * and clearLoadTask.
 */
package com.selrofen.app;

final class MetadataCallbackAlt implements MetadataListener {

    final Audio74201 activity;
    final AudioItem item;

    MetadataCallbackAlt(Audio74201 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        activity.removeDialog(3);

        Audio74201.clearPendingTrack(activity);

        // Identity comparison: the shared empty instance, like null, gets only the item title and
        // no stats.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // Example: item "A" with song "B" becomes "A", a blank line, then "B".
                activity.trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            StringBuilder shoutcastInfo = new StringBuilder();
            // A nonzero status means online. Every line but the bitrate one ends with the platform
            // line separator.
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

        // These are blanked because stream metadata has no artist, album or year to fill them
        // with.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        Audio74201.resetTrackInfoScroll(activity);
        // LoadDialogOkListener and LoadDialogCancelListener clear this again when the dialog closes.
        activity.showingTrackInfo = true;

        // The load task helper is called before showDialog(2), so it runs before the dialog is
        // shown.
        Audio74201.clearLoadTask(activity);
        activity.showDialog(2);
    }

}
