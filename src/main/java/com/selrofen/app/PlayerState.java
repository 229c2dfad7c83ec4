/*
 * Renaming a constant changes the text that receivers of the STATE extra get.
 */
package com.selrofen.app;

/**
 * What the player is doing; the name is broadcast as the STATE extra.
 */
public enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
