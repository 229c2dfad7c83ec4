/*
 * Scrolls the given ScrollView back to the activity's saved trackInfoScrollY, keeping the
 * horizontal offset at 0.
 */
package com.selrofen.app;

import android.widget.ScrollView;

final class ScrollToPositionRunnable22 implements Runnable {

    final Audio74198 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable22(Audio74198 activity, ScrollView view) {
        this.activity = activity;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
