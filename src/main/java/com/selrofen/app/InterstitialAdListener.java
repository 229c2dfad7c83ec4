/*
 * Handles interstitial ad events for an InterstitialAdManager. When an ad closes, it clears the
 * manager's ad. If playback was paused for the ad, it notifies the helper and then either restarts
 * the paused item through the AudioService PLAY_IF_PAUSED action or clears resumePending. Finally
 * it forgets the helper's context and calls onClosed on the manager.
 */
package com.selrofen.app;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener
{
	final InterstitialAdManager manager;
	
	InterstitialAdListener(InterstitialAdManager mgr)
	{
		manager = mgr;
	}
	
	@Override
	public final void onAdClosed()
	{
		manager.interstitialAd = null;
		Context context = InterstitialHelperBase.context;
		
		if (context != null && InterstitialHelperBase.pausedForAd == true)
		{
			InterstitialHelperBase.onAdDismissed(context);
			
			if (InterstitialHelperBase.pausedItem != null)
			{
				Intent play = new Intent("com.selrofen.app.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
				play.putExtra("com.selrofen.app.extra.AUDIO_ITEM", InterstitialHelperBase.pausedItem);
				context.startService(play);
				InterstitialHelperBase.pausedItem = null;
			}
			else
			{
				InterstitialHelperBase.resumePending = false;
			}
		}
		
		// The context is cleared whether or not playback was paused, so a later close skips the
		// resume block unless the context is set again.
		InterstitialHelperBase.context = null;
		
		manager.onClosed();
	}
	
	@Override
	public final void onAdFailedToLoad(int error)
	{
		// Cleanup
		manager.onLoadFinished();
		// On failure the ad is cleared after onLoadFinished and before onLoadFailed, so
		// onLoadFailed already sees no ad.
		manager.interstitialAd = null;
		manager.onLoadFailed();
	}
	
	@Override
	public final void onAdLoaded()
	{
		manager.onLoadFinished();
	}
}
