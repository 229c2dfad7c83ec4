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
		// The cast holds only for a ServiceBinder, which requires the service to be in this
		// process.
		audioActivity.audioService = (AudioService) ((ServiceBinder) service).getService();
		// connected is set before the seek bar update that follows it.
		audioActivity.connected = true;
		audioActivity.updateSeekBar();
		Audio65453.onAudioServiceConnected();

        PlayerState state = audioActivity.audioService.getPlayerState();
			
        if (state == PlayerState.Paused)
		{
        	audioActivity.showPausedState();
		}
		
		if (audioActivity.playlist != null && audioActivity.audioService != null)
        {
			Playlist newPlaylist = audioActivity.audioService.getPlaylist();
			
	        // If the service has no playlist, or an empty one, it takes the activity's.
	        if (newPlaylist == null || newPlaylist.size() == 0)
	        {
        		audioActivity.audioService.setPlaylist(audioActivity.playlist);
				audioActivity.audioService.onPlaylistChanged();
        		audioActivity.audioService.setPlaybackMode(Audio65453.checkPlaybackMode());
	        }
	        else if (audioActivity.playlist.shouldReplaceWith(newPlaylist))
	        {
	        	audioActivity.playlist = newPlaylist;
	        	audioActivity.audioService.onPlaylistChanged();
	    		audioActivity.audioService.setPlaybackMode(Audio65453.checkPlaybackMode());
	    		Audio65453.checkPlaybackMode();
	    		PlaylistAdapter adapter = (PlaylistAdapter) audioActivity.getListAdapter();

				// The list may not have an adapter yet.
				if (adapter != null)
        		{
					adapter.setPlaylist(newPlaylist);
        		}
	        }

			Audio65453.checkPlaybackMode();
		
			// The saved scroll position and selection are restored only once the playlist is
			// settled.
			if (audioActivity.pendingScrollRestore == true)
			{
				audioActivity.restoreListPosition();
				audioActivity.restoreSelection();
			}
        }
		
		audioActivity.afterServiceConnected();
    }
	
	@Override
    public final void onServiceDisconnected(ComponentName name)
    {
		// Only the flag changes; the service reference itself is left in place.
		audioActivity.connected = false;
    }
}
