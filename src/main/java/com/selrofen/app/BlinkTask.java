package com.selrofen.app;

import android.view.View;

/**
 * Flips blinkView once per run. The value shown comes from the flag before the flip. It does not
 * reschedule itself.
 */
final class BlinkTask implements Runnable
{
    final Audio74196 activity;
    BlinkTask(Audio74196 activity)
    {
        this.activity = activity;
    }
    @Override
    public final void run()
    {
        if (activity.blinkView != null)
        {
            if (activity.blinkOn)
                activity.blinkView.setVisibility(View.VISIBLE);
            else
                activity.blinkView.setVisibility(View.INVISIBLE);
            activity.blinkOn = !activity.blinkOn;
        }
    }
}
