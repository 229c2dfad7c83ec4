package com.selrofen.app;

import android.widget.ScrollView;

final class ScrollToPositionRunnable22 implements Runnable {

    final Audio74202 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable22(Audio74202 activity, ScrollView view) {
        this.activity = activity;
        scrollView = view;
    }

    @Override
    public final void run() {
        // Restores only the saved vertical offset; horizontal scroll is always reset to 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
