package com.selrofen.app;

import android.view.View;

/**
 * Flips currentTimeView between visible and invisible once per run; nothing here reposts it.
 */
final class BlinkRunnable2 implements Runnable 
{
	final Audio74204 activity;
	
	BlinkRunnable2( Audio74204 that)
	{
		activity = that;
	}
	
	@Override
	public final void run() 
	{
		if( activity.currentTimeView != null) 
		{ 
			if( activity.initialized) 
				activity.currentTimeView.setVisibility(View.VISIBLE); 
			else 
				activity.currentTimeView.setVisibility(View.INVISIBLE); 
	
			activity.initialized = !activity.initialized; 
		}
	}
}
