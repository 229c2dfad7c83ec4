package com.selrofen.app;

/**
 * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms only while the
 * service reports playing.
 */
final class ProgressTicker2 implements Runnable
{
	final Audio74204 activity;
	
	ProgressTicker2( Audio74204 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run() 
	{
		// Sanity checks.
		if( activity.audioService == null)
			return;
		
		if( activity.seekBar == null)
		{
			return;
		}
		
		int position = activity.audioService.getPosition();
		
		// A position of -1 shows "0:00" instead of a formatted time.
		if( position != -1)
		{	
			activity.seekBar.setProgress( position);
			Audio74204.setCurrentTimeTextOf( activity, Audio74204.formatTime( position));
		}
		else
		{
			activity.seekBar.setProgress( position);
			Audio74204.setCurrentTimeTextOf( activity, "0:00");
		}
			
		// Once playback stops the loop ends, and seekRunnable must be posted again to restart it.
		if( activity.audioService.isPlaying())
			activity.seekBar.postDelayed( activity.seekRunnable, 1000);
	}
}
