/*
 * Fills the activity's track info fields from stream metadata and opens dialog 2. It removes
 * dialog 3 and clears the pending item first. It builds the title and a listener summary when
 * metadata arrived, and otherwise falls back to the item's title. The scroll is reset and the
 * loader cleared before the dialog is shown.
 */
package com.selrofen.app;

final class StreamMetadataHandler implements MetadataListener {

    final Audio74198 activity;
    final AudioItem item;

    StreamMetadataHandler(Audio74198 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata meta) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // A null result and the shared empty instance are both treated as no metadata, so the
        // listener text is blank.
        if(meta != null && meta != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Song A" give "Radio", a blank line, then "Song
            // A".
            if(meta.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(newline).append(newline).append(meta.getSongTitle()).toString();
            else
            activity.trackInfoTitle = item.getTitle();
            StringBuilder sb = new StringBuilder();
            String status;
            // Any non-zero status counts as online.
            if(meta.getStatus() != 0)
                status = activity.getString(R.string.metadata_status_online);
            else
            status = activity.getString(R.string.metadata_status_offline);
            // Five lines joined by the line separator: status, current and unique listeners, peak,
            // maximum, then bitrate.
            activity.trackInfoShoutcast = sb.append(status).append(newline).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(meta.getCurrentListeners()), Integer.valueOf(meta.getUniqueListeners())
            })).append(newline).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(meta.getPeakListeners())
            })).append(newline).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(meta.getMaxListeners())
            })).append(newline).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(meta.getBitrate())
            })).toString();
        } else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoLoader = null;
        activity.showDialog(2);
    }
}
