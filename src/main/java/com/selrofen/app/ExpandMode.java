/*
 * Holds the single mode, AUTOMATIC, for expanding a playlist's remote lists.
 */
package com.selrofen.app;

/**
 * When a playlist's remote lists are expanded.
 */
public enum ExpandMode {
    AUTOMATIC
}
