package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound playback service and reconciles the activity's playlist with the one the
 * service holds.
 */
final class PlaybackServiceConnection implements ServiceConnection
{
	final Audio65453 activity;
	
	PlaybackServiceConnection( Audio65453 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected( ComponentName className, IBinder binder)
	{	
		// Save a reference to the service...
		activity.audioService = (AudioService) (( ServiceBinder) binder).getService();
		
		// Update state...
		activity.serviceConnected = true;
		
		activity.updateSeekBar();
		
		
		if( activity.audioService.getState() == PlayerState.Paused)
			activity.startTimeBlinking();
		
		// Sync our playlist with the one held by the service.
		if(( activity.playlist != null) && ( activity.audioService != null))
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			
			// An empty service playlist counts as absent, so ours replaces it.
			if(( servicePlaylist == null) || ( servicePlaylist.size() == 0))
			{	
				// No playlist on the service yet, hand it ours.
				activity.audioService.setPlaylist( activity.playlist);
				
				activity.audioService.refresh();
				activity.audioService.setAutoResume( false);
			}
			else
			{
				// Adopt the service's instance if it is equivalent to ours.
				if( activity.playlist.isSamePlaylist( servicePlaylist))
				{
					// Both sides now share one instance, so changes made through either are seen
					// by the other. When the playlists differ, the service keeps its own and ours
					// is not loaded.
					activity.playlist = servicePlaylist;
				
					activity.audioService.refresh();
					activity.audioService.setAutoResume( false);
					
					// Point the list display at the service's instance.
					PlaylistAdapter adp = (PlaylistAdapter) activity.getListAdapter();
					
					if( adp != null)
						adp.setPlaylist( servicePlaylist);
				}
			}
			
			
			// Run work that waited for the service connection.
			if( activity.pendingAutoPlay)
			{
				// Skipped when the activity has no playlist, which leaves pendingAutoPlay set.
				activity.playTrack( 0);
				activity.pendingAutoPlay = false;
			}
		}
		
		// Runs even when the playlist sync above was skipped.
		activity.updateModeIndicators();
	}
	
	@Override
	public final void onServiceDisconnected( ComponentName className)
	{
		// Update state...
		activity.serviceConnected = false;
	}
}
