/*
 * Takes stream metadata for one item, removes the loading dialog, fills the activity's track info
 * fields from the metadata and shows the track info dialog.
 */
package com.selrofen.app;

final class MetadataHandler implements MetadataListener
{
	final Audio65453 activity;
	final AudioItem item;
	
	MetadataHandler( Audio65453 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataReceived( StreamMetadata md)
	{
		// Remove "Loading..." dialog.
		activity.removeDialog( Audio65453.DIALOG_GETTING_TRACK_INFO);
		
		// The lookup is no longer pending.
		activity.pendingTrackInfoItem = null;
		
		// A null result and the shared empty instance both take the else branch, where only the
		// title and description are filled.
		if(( md != null) && ( md != StreamMetadata.empty()))
		{
			// Lines are joined with the platform line separator, so a nonempty song title appears
			// below the item title with one blank line between them.
			String SEP = System.getProperty( "line.separator");
			
			// Generate text.
			if( md.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + SEP + SEP  + md.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			
			activity.trackInfoArtist = "";
			// Five lines: online if the status is nonzero and offline otherwise, then current and
			// unique listeners, peak, maximum and bitrate.
			activity.trackInfoShoutcast = 
				(( md.getStatus() != 0) ? activity.getString( R.string.metadata_status_online) : activity.getString( R.string.metadata_status_offline)) + SEP + 			
				activity.getString( R.string.metadata_current_listeners, md.getCurrentListeners(), md.getUniqueListeners()) + SEP +
				activity.getString( R.string.metadata_peak_listeners, md.getPeakListeners()) + SEP +
				activity.getString( R.string.metadata_max_listeners, md.getMaxListeners()) + SEP +
				activity.getString( R.string.metadata_bitrate, md.getBitrate());
										
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoShoutcast = "";
		}
		
		// Clear the remaining fields.
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		
		// Clearing currentTask here means a later cancel of the loading dialog finds no task and
		// does nothing.
		activity.showingTrackInfo = true;
		activity.currentTask = null;
		activity.showDialog( Audio65453.DIALOG_TRACKINFO);
	}
}
