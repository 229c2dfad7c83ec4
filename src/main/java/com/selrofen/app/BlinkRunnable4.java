package com.selrofen.app;

import android.view.View;

final class BlinkRunnable4 implements Runnable {

    final Audio74198 activity;

    BlinkRunnable4(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.currentTimeView != null)
        {
            // blinkVisible holds the phase: each run shows or hides the time, then flips it.
            if(activity.blinkVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
            activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
