/*
 * Each run performs one blink step on the current-time view: it shows or hides the view according
 * to blinkVisible and then flips that flag, so consecutive runs alternate. When there is no time
 * view, nothing changes, not even the flag.
 */
package com.selrofen.app;

import android.view.View;

final class BlinkRunnable implements Runnable
{
    final Audio65453 audioActivity;

    BlinkRunnable(Audio65453 activity) {
        audioActivity = activity;
    }

    @Override
    public final void run()
    {
        final View view = audioActivity.currentTimeView;

        if (view != null)
        {
            if (audioActivity.blinkVisible)
            {
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                view.setVisibility(View.INVISIBLE);
            }

            audioActivity.blinkVisible = !audioActivity.blinkVisible;
        }
    }
}
