package com.selrofen.app;

import android.view.View;

/**
 * Flips currentTimeView once per run. The value shown comes from the flag before the flip. It does not
 * reschedule itself.
 */
final class BlinkTask implements Runnable
{
    final Audio74199 activity;
    BlinkTask(Audio74199 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void run()
    {
        if (activity.currentTimeView != null)
        {
            if (activity.blinkVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
