package com.selrofen.app;

/**
 * Fills the track info fields from a lookup result and shows dialog 2.
 */
final class TrackInfoHandler implements TrackInfoListener
{
	final Audio65453 activity;
	final AudioItem item;
	
	TrackInfoHandler( Audio65453 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	/**
	 * @category TrackInfoListener
	 */
	@Override
	public final void onTrackInfo( TrackInfo info)
	{
		// Remove "Loading..." dialog.
		activity.removeDialog( Audio65453.DIALOG_GETTING_TRACK_INFO);
		
		// The lookup is no longer pending.
		activity.pendingTrackInfoItem = null;
		
		activity.trackInfoTitle = item.getTitle();
		
		// A null result still shows the dialog, with only title and description filled.
		if( info != null)
		{
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		
		// Set before showDialog; the dialog click and cancel listeners clear it again.
		activity.showingTrackInfo = true;
		activity.currentTask = null;
		activity.showDialog( Audio65453.DIALOG_TRACKINFO);
	}
}
