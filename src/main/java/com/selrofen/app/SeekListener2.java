/*
 * Handles user drags on the seek bar by seeking playback and showing the dragged time.
 */
package com.selrofen.app;

import android.widget.SeekBar;

final class SeekListener2 implements SeekBar.OnSeekBarChangeListener
{
	final Audio74204 activity;
	
	SeekListener2( Audio74204 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void onProgressChanged( SeekBar seekBar, int progress,
			boolean fromUser) 
	{	
		if( fromUser)
		{
			// Without a bound service nothing changes, not even the time text; otherwise the text
			// updates even when no seek happens because another playlist is playing.
			if( activity.audioService != null)
			{
				if( activity.isCurrentPlaylistPlaying())
					activity.audioService.seekTo( progress);
				
				String position = Audio74204.formatTime( progress);
				Audio74204.setCurrentTimeTextOf( activity, position);
			}
		}
	}
	
	@Override
	public final void onStartTrackingTouch( SeekBar seekBar) 
	{
		// DO NOTHING
	}
	
	@Override
	public final void onStopTrackingTouch( SeekBar seekBar) 
	{
		// DO NOTHING
	}
}
