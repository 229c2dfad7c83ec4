/*
 * Moves an ad chain on after a failure: reset it to its start, or try the next network in a view.
 */
package com.selrofen.app;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad fallback chain: picks the next ad network when one fails (no ad is shown).
 */
interface FallbackManager
{
	void resetFallbackIndex();
	
	void getNextFallbackNetwork(Activity activity, View parentView);
}
