/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, with the horizontal
 * offset kept at zero.
 */
package com.selrofen.app;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable
{
    final Audio74199 activity;
    final ScrollView scrollView;
    ScrollToPositionTask(Audio74199 activity, ScrollView sv)
    {
        this.activity = activity;
        scrollView = sv;
    }
    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
