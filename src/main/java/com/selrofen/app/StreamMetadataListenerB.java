/*
 * Fills the track info fields for a stream item from received metadata and shows dialog 2, after
 * removing dialog 3 and calling clearTrackInfoItem. Null metadata, or the empty instance, gives
 * the bare item title and no status text. Otherwise the song title is appended and a status text
 * is built. Artist, album and year are cleared, and resetTrackInfoScroll and clearInfoTask run
 * before the dialog.
 */
package com.selrofen.app;

final class StreamMetadataListenerB implements MetadataListener
{
    final Audio74204 activity;
    final AudioItem item;
    StreamMetadataListenerB(Audio74204 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadataReceived(StreamMetadata metadata)
    {
        activity.removeDialog(3);
        Audio74204.clearTrackInfoItem(activity);
        // Compared with ==, so only null or that exact empty instance takes this branch.
        if (metadata == null || metadata == StreamMetadata.empty())
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else
        {
            final String line = System.getProperty("line.separator");
            final String songTitle = metadata.getSongTitle();
            if (songTitle.length() > 0)
            {
                // The title and song title are separated by a blank line, e.g. "Song", separator,
                // separator, "Live set".
                activity.trackInfoTitle = item.getTitle() + line + line + songTitle;
            }
            else
                activity.trackInfoTitle = item.getTitle();
            // Any non-zero status shows online. The next lines give current and unique listeners,
            // peak, maximum and bitrate, each separated by the line separator, with no separator
            // at the end.
            activity.trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(line)
                .append(activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(line)
                .append(activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(line)
                .append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(line)
                .append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        Audio74204.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio74204.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
