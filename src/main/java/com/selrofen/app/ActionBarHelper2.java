/*
 * Offers the screens a single action bar set-up call whose body is empty.
 */
package com.selrofen.app;

import android.app.Activity;

/**
 * Stand-in: the screens call setup once in onCreate; it does nothing.
 */
final class ActionBarHelper2 {

    static void setup(Activity activity) {
    }
}
