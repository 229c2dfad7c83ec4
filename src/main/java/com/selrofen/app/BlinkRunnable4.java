package com.selrofen.app;

final class BlinkRunnable4 implements Runnable {

    final Audio74202 activity;

    BlinkRunnable4(Audio74202 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.timeCurrentView != null)
        {
            // dialogShown holds the phase: each run shows (0) or hides (4) the time, then flips
            // it.
            if(activity.dialogShown)
                activity.timeCurrentView.setVisibility(0);
            else
            activity.timeCurrentView.setVisibility(4);
            boolean flag;
            if(!activity.dialogShown)
                flag = true;
            else
            flag = false;
            activity.dialogShown = flag;
        }
    }
}
