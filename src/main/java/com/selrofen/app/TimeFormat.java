/*
 * Formats playback positions without splitting minutes into hours, so 3723000 ms gives "62:03".
 */
package com.selrofen.app;

import java.util.Locale;

/**
 * Track times as shown beside the seek bar.
 */
final class TimeFormat {

    /**
     * Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 754000 gives "12:34".
     */
    static String format(int ms) {
        // Integer division drops the milliseconds: 1999 gives 1 second.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
