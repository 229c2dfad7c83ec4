/*
 * Scrolls the given view vertically to the activity's saved trackInfoScrollY, keeping the
 * horizontal position at zero.
 */
package com.selrofen.app;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable 
{
	final ScrollView scrollView;
	final Audio65453 activity;
	
	ScrollRunnable( Audio65453 audio, ScrollView view)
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
