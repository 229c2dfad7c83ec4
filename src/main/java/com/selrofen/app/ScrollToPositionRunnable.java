package com.selrofen.app;

import android.widget.ScrollView;

/**
 * Runnable that scrolls a ScrollView back to the saved vertical position
 * of the track info, at horizontal position 0.
 */
final class ScrollToPositionRunnable implements Runnable {
    final Audio74200 activity;
    final ScrollView scrollView;
    
    ScrollToPositionRunnable(Audio74200 activity, ScrollView view) {
        this.activity = activity;
        scrollView = view;
    }
    
    @Override
    public final void run() {
        // trackInfoScrollY is read when this runs, not when it is built, so the latest saved value
        // is used.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
