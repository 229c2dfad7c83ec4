/*
 * Reschedules itself on the main looper: run does the task and then posts itself again, while
 * start and stop add and remove that posting, so the task runs on the UI thread from whatever
 * thread start is called.
 */
package com.selrofen.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second between start and stop; the screens blink the
 * current time with it while playback is paused.
 */
final class ProgressTicker3 implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    ProgressTicker3(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing first keeps a second start from doubling the tick rate; the first tick comes
        // half a second after start.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
