/*
 * Gives every screen one static hook per lifecycle step, so the screens share one place for the ad
 * calls; only the first three steps do any work.
 */
package com.selrofen.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The lifecycle calls every screen makes. onCreate, onStart and onResume are passed on to the ad
 * adapters of AdFallbackManager; the other steps have nothing to do.
 */
final class LifecycleHelper {

    /**
     * contentLayout is not passed on; only the activity reaches AdFallbackManager.
     */
    static void onCreate(Activity activity, LinearLayout contentLayout) {
        AdFallbackManager.dispatchCreate(activity);
    }

    static void onStart(Activity activity) {
        AdFallbackManager.dispatchStart(activity);
    }

    static void onResume(Activity activity) {
        AdFallbackManager.dispatchResume(activity);
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onRestart() {
    }
}
