/*
 * Fills the audio screen's track-info fields from stream metadata and shows the track-info dialog
 * after removing the loading dialog. With usable metadata, the title gets the current song added
 * below it and a status text lists online state, listener counts and bitrate. Otherwise only the
 * item title is used and the status text is empty.
 */
package com.selrofen.app;

final class StreamMetadataListener implements MetadataListener
{
	final Audio65453 audioActivity;
	final AudioItem item;

	StreamMetadataListener(Audio65453 audioActivity, AudioItem audioItem) {
		this.audioActivity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata metadata)
	{
		audioActivity.removeDialog(Audio65453.DIALOG_GETTING_TRACK_INFO);
		audioActivity.pendingTrackInfoItem = null;
		
		// The check against StreamMetadata.empty() compares references, so it matches only when
		// empty() returns this same object.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			final String NEW_LINE = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				// Two line separators leave a blank line between the item title and the song; for
				// example, Radio and Song give Radio, then a blank line, then Song.
				audioActivity.trackInfoTitle = item.getTitle() + NEW_LINE + NEW_LINE + metadata.getSongTitle();
			}
			else
			{
				audioActivity.trackInfoTitle = item.getTitle();
			}
			
			// Any non-zero status counts as online; each following line is a formatted resource
			// string built from the listener counts or the bitrate.
			audioActivity.trackInfoShoutcast = (metadata.getStatus() != 0 ?
					audioActivity.getString(R.string.metadata_status_online) :
					audioActivity.getString(R.string.metadata_status_offline)) +
					NEW_LINE + audioActivity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) +
					NEW_LINE + audioActivity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) +
					NEW_LINE + audioActivity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) +
					NEW_LINE + audioActivity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else
		{
			// null or default metadata object
			audioActivity.trackInfoTitle = item.getTitle();
			audioActivity.trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always blank here, and the scroll position is reset so the
		// dialog opens at the top.
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum  = "";
		audioActivity.trackInfoYear   = "";
		audioActivity.trackInfoDescription = item.getDescription();
		audioActivity.trackInfoScrollY = 0;
		audioActivity.showingTrackInfo = true;
		audioActivity.currentTask = null;
		audioActivity.showDialog(Audio65453.DIALOG_TRACKINFO);
	}
}
