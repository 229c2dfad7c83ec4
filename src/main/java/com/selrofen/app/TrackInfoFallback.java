package com.selrofen.app;

/**
 * Shows dialog 2 with only the item's title and description; every other field is cleared.
 */
final class TrackInfoFallback implements Runnable
{
	final Audio65453 activity;
	final AudioItem item;
	
	TrackInfoFallback( Audio65453 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() 
	{
		// Remove the "Loading" dialog.
		activity.removeDialog( Audio65453.DIALOG_GETTING_TRACK_INFO);
		
		// The lookup is no longer pending.
		activity.pendingTrackInfoItem = null;
				
		// The lookup task is done.
		activity.currentTask = null;
		
		// Only a title is available here.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Runs after all fields are assigned, so no value from an earlier track is shown.
		activity.trackInfoScrollY = 0;
				
		// And finally enable display of the dialog.
		activity.showingTrackInfo = true;
		activity.showDialog( Audio65453.DIALOG_TRACKINFO);	
	}
}
