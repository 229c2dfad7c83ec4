/*
 * Gives every screen the same start-up player kind; the Context is accepted but never read, so any
 * context may be passed.
 */
package com.selrofen.app;

import android.content.Context;

/**
 * The player settings a screen reads when it starts. The app has no settings screen, so the
 * values are fixed.
 */
final class PodcastPreferences {

    /**
     * The kind of player the screens start with: the streaming player, their field's default.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
