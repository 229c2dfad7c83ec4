package com.selrofen.app;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time view,
 * making it blink.
 */
final class BlinkRunnable3 implements Runnable {
    final Audio74200 activity;
    
    BlinkRunnable3(Audio74200 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Without the view, the flag is not toggled either.
        if (activity.currentTimeView != null) {
            // Each run flips the flag, so repeated runs alternate visible and invisible.
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
