package com.google.android.gms.ads;

/**
 * Stand-in for the ad library's listener base class: no ad is ever loaded, so none of these is
 * called.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
