/*
 * Restores the stored vertical scroll of the track info view by scrolling the given ScrollView to
 * trackInfoScrollY at x 0.
 */
package com.selrofen.app;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {

    final Audio74201 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio74201 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
