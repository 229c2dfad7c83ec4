/*
 * Wraps starting an activity in a Runnable so it can be run later; the activity stays referenced
 * until then.
 */
package com.selrofen.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run.
 */
final class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
