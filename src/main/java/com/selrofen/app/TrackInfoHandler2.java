package com.selrofen.app;

/**
 * Fills the track info fields from a lookup result and shows dialog 2.
 */
final class TrackInfoHandler2 implements TrackInfoListener
{
	final Audio65454 activity;
	final AudioItem item;
	
	TrackInfoHandler2( Audio65454 a, AudioItem aitem)
	{
		activity = a;
		item = aitem;
	}
	
	/**
	 * @category TrackInfoListener
	 */
	@Override
	public final void onTrackInfo( TrackInfo info)
	{
		// Remove "Loading..." dialog.
		activity.removeDialog( 3);
		
		// Timeout future.
		activity.cancelDownloadTimeout();
		
		activity.trackInfoTitle = item.getTitle();
		
		// A null result still shows the dialog, with only title and location filled.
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
		activity.trackInfoLocation = item.getLocation();
		activity.updateTrackInfo();
		
		// Set before showDialog; the dialog click and cancel listeners clear it again.
		activity.showingTrackInfo = true;
		activity.clearTrackInfoButtons();
		activity.showDialog( 2);
	}
}
