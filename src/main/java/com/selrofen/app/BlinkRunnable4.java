package com.selrofen.app;

final class BlinkRunnable4 implements Runnable {

    final Audio74198 activity;

    BlinkRunnable4(Audio74198 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.currentTimeView != null)
        {
            // blinkVisible holds the phase: each run shows (0) or hides (4) the time, then flips
            // it.
            if(activity.blinkVisible)
                activity.currentTimeView.setVisibility(0);
            else
            activity.currentTimeView.setVisibility(4);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
