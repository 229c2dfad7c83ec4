package com.selrofen.app;

/**
 * Fills the track info fields from a lookup result and shows dialog 2.
 */
final class TrackInfoHandler2 implements TrackInfoListener
{
	final Audio74204 activity;
	final AudioItem item;
	
	TrackInfoHandler2( Audio74204 audio, AudioItem audioItem)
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
		activity.removeDialog( 3);
		
		// The lookup is over: no item is pending.
		Audio74204.clearTrackInfoItem( activity);
		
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
		Audio74204.resetTrackInfoScroll( activity);
		
		// Set before showDialog; the dialog click and cancel listeners clear it again.
		activity.showingTrackInfo = true;
		Audio74204.clearInfoTask( activity);
		activity.showDialog( 2);
	}
}
