package com.selrofen.app;

import android.view.View;

/**
 * Flips currentTimeView between visible and invisible once per run; nothing here reposts it.
 */
final class BlinkRunnable2 implements Runnable 
{
	final Audio74204 activity;
	
	BlinkRunnable2( Audio74204 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run() 
	{
		if( activity.currentTimeView != null) 
		{ 
			if( activity.blinkVisible) 
				activity.currentTimeView.setVisibility(View.VISIBLE); 
			else 
				activity.currentTimeView.setVisibility(View.INVISIBLE); 
	
			activity.blinkVisible = !activity.blinkVisible; 
		}
	}
}
