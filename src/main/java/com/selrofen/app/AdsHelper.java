/*
 * Offers one start-up call for ads; its body is empty.
 */
package com.selrofen.app;

/**
 * Stand-in for the ad library set-up: it starts nothing and shows no ad.
 */
final class AdsHelper {

    static void initialize() {
    }
}
