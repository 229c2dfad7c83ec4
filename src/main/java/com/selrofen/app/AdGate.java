/*
 * Gives screens a preparation call and a hook for an action that opens a screen.
 */
package com.selrofen.app;

import android.app.Activity;

/**
 * Stand-in for the ad step before a screen opens: it shows no ad and runs the action at once.
 */
final class AdGate {

    static void prepare() {
    }

    static void runAfterAd(Activity activity, Runnable action) {
        // The action runs synchronously on the caller's thread, before runAfterAd returns.
        action.run();
    }
}
