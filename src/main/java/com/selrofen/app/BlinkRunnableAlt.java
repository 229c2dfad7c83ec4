/*
 * Flips the Audio74201 time view between visible and invisible on each run, so repeated posting
 * makes it blink. The shared blinkVisible flag carries the phase from one run to the next.
 */
package com.selrofen.app;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {
    final Audio74201 activity;
    
    BlinkRunnableAlt(Audio74201 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // While the view is null, nothing happens and the flag keeps its value.
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
