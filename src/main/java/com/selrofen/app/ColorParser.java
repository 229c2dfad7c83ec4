package com.selrofen.app;

import android.graphics.Color;

/**
 * Colours written as text in the code.
 */
final class ColorParser {

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name, as android.graphics.Color.parseColor reads them;
     * throws IllegalArgumentException for anything else.
     */
    static int parse(String color) {
        return Color.parseColor(color);
    }
}
