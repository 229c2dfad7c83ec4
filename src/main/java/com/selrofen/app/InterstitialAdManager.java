/*
 * Its callbacks are empty and interstitialAd is never set here.
 */
package com.selrofen.app;

/**
 * Stand-in for the interstitial ad manager: it loads and shows no ad.
 */
final class InterstitialAdManager
{
	Object interstitialAd;
	
	void onClosed()
	{
	}
	
	void onLoadFinished()
	{
	}
	
	void onLoadFailed()
	{
	}
}
