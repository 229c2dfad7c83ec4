package com.selrofen.app;

/**
 * Shows dialog 2 with only the item's title and description; every other field is cleared.
 */
final class TrackInfoFallback2 implements Runnable
{
	final Audio74204 activity;
	final AudioItem item;
	
	TrackInfoFallback2( Audio74204 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() 
	{
		// Remove the "Loading" dialog.
		activity.removeDialog( 3);
		
		// The lookup is over: no item is pending.
		Audio74204.clearTrackInfoItem( activity);
				
		// Nor is its task.
		Audio74204.clearInfoTask( activity);
		
		// Only a title is available here.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Runs after all fields are assigned, so no value from an earlier track is shown.
		Audio74204.resetTrackInfoScroll( activity);
				
		// And finally enable display of the dialog.
		activity.showingTrackInfo = true;
		activity.showDialog( 2);	
	}
}
