package com.selrofen.app;

import android.view.View;

/**
 * Flips blinkView between visible and invisible once per run; nothing here reposts it.
 */
final class BlinkRunnable2 implements Runnable 
{
	final Audio65454 activity;
	
	BlinkRunnable2( Audio65454 that)
	{
		activity = that;
	}
	
	@Override
	public final void run() 
	{
		if( activity.blinkView != null) 
		{ 
			if( activity.blinkToggle) 
				activity.blinkView.setVisibility(View.VISIBLE); 
			else 
				activity.blinkView.setVisibility(View.INVISIBLE); 
	
			activity.blinkToggle = !activity.blinkToggle; 
		}
	}
}
