/*
 * A FallbackNetwork that does nothing: it reports itself disabled, returns 0 as its ad view id,
 * and returns false from every createAd and showAd call.
 */
package com.selrofen.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullFallbackNetworkA extends FallbackNetwork
{
	@Override
	protected final int getAdViewId()
	{
		return 0;
	}
	
	@Override
	protected final boolean isEnabled()
	{
		return false;
	}
	
	@Override
	public final boolean createAd(Activity activity, ViewGroup parent, AdConfig adConfig)
	{
		return false;
	}
	
	@Override
	protected final boolean showAd(Activity activity, View adView)
	{
		return false;
	}
}
