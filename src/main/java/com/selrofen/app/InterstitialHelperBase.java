/*
 * Keeps the ad-pause state in static fields shared by every caller in the process; onAdDismissed
 * does nothing, so none of them change.
 */
package com.selrofen.app;

import android.content.Context;
import android.os.Parcelable;

/**
 * Stand-in for the interstitial ad state: it shows no ad, so audio is never paused for one and
 * nothing here is ever set.
 */
final class InterstitialHelperBase
{
	static Context context;
	static boolean pausedForAd;
	static AudioItem pausedItem;
	static boolean resumePending;
	
	static void onAdDismissed(Context context)
	{
	}
}
