/*
 * Connects the audio screen to the playback service and reconciles their playlists. On connect it
 * stores the service and updates the seek bar, and it starts the time blinking if playback is
 * paused. It then either gives the screen's playlist to a service that has none, or adopts the
 * service's playlist when both describe the same list. After that come any pending auto-play and
 * the mode indicator update.
 */
package com.selrofen.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection
{
	final Audio65453 audioActivity;
	
	AudioServiceConnection(Audio65453 activity)
	{
		audioActivity = activity;
	}
	
	@Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
		audioActivity.audioService = (AudioService) ((ServiceBinder) service).getService();
		// serviceConnected is set before the seek bar update that follows it.
		audioActivity.serviceConnected = true;
		audioActivity.updateSeekBar();

        PlayerState state = audioActivity.audioService.getState();
			
        if (state == PlayerState.Paused)
		{
        	audioActivity.startTimeBlinking();
		}
		
		// Nothing is reconciled when the screen has no playlist; if the service holds a different
		// non-empty playlist, neither branch runs and the service keeps its own list.
		if (audioActivity.playlist != null && audioActivity.audioService != null)
        {
			Playlist servicePlaylist = audioActivity.audioService.getPlaylist();
			
	        if (servicePlaylist == null || servicePlaylist.size() == 0)
	        {
        		audioActivity.audioService.setPlaylist(audioActivity.playlist);
				audioActivity.audioService.refresh();
        		audioActivity.audioService.setAutoResume(false);
	        }
	        else if (audioActivity.playlist.isSamePlaylist(servicePlaylist))
	        {
	        	// Adopting the service's instance puts the screen and the service on one shared
	        	// object, and the list adapter is pointed at that same object so the display
	        	// matches it.
	        	audioActivity.playlist = servicePlaylist;
	        	audioActivity.audioService.refresh();
	    		audioActivity.audioService.setAutoResume(false);
	    		PlaylistAdapter adapter = (PlaylistAdapter) audioActivity.getListAdapter();

				if (adapter != null)
        		{
					adapter.setPlaylist(servicePlaylist);
        		}
	        }

		
			// A pending start plays track 0, and only once the playlist is
			// settled.
			if (audioActivity.pendingAutoPlay == true)
			{
				audioActivity.playTrack(0);
				audioActivity.pendingAutoPlay = false;
			}
        }
		
		audioActivity.updateModeIndicators();
    }
	
	@Override
    public final void onServiceDisconnected(ComponentName name)
    {
		// Only the flag is cleared; audioService still holds its last reference.
		audioActivity.serviceConnected = false;
    }
}
