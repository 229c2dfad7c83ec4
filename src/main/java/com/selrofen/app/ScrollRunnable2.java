/*
 * Scrolls the given view vertically to its Audio74204 activity's saved trackInfoScrollY, keeping
 * the horizontal position at zero.
 */
package com.selrofen.app;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable 
{
	final ScrollView scrollView;
	final Audio74204 activity;
	
	ScrollRunnable2( Audio74204 audio, ScrollView view)
	{
		activity = audio;
		scrollView = view;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo( 0, activity.trackInfoScrollY);
	};
}
