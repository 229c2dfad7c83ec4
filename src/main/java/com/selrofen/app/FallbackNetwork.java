/*
 * Base for the ad adapters, whose methods all do nothing: every query answers false or 0 and the
 * lifecycle hooks are empty, so a subclass that overrides nothing shows no ad.
 */
package com.selrofen.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an ad network: it is never enabled, creates no ad and shows nothing.
 */
abstract class FallbackNetwork
{
	FallbackManager fallbackManager;
	boolean useDefaultAdView;
	
	protected int getAdViewId()
	{
		return 0;
	}
	
	protected boolean isEnabled()
	{
		return false;
	}
	
	/**
	 * Returning false reports that no ad was created.
	 */
	public boolean createAd(Activity activity, ViewGroup parent, AdConfig adConfig)
	{
		return false;
	}
	
	protected boolean showAd(Activity activity, View adView)
	{
		return false;
	}
	
	void onCreate(Activity activity)
	{
	}
	
	void onStart(Activity activity)
	{
	}
	
	void onResume(Activity activity)
	{
	}
}
