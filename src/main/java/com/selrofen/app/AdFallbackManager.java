/*
 * Holds a fixed set of static ad adapter slots and keeps a shared fallback position used to pick
 * banner networks. Each dispatch method forwards one lifecycle call to every non-null slot, always
 * in the same slot order. The slots and the index are static, so all instances share them, and
 * resetFallbackIndex on any instance rewinds the position for every caller. getNextFallbackNetwork
 * advances the index and, if it picks a network, binds it to this manager and shows an ad in a
 * view found under the given parent. The only slot this class ever assigns is the LeadBolt one,
 * which it creates lazily inside getNextFallbackNetwork.
 */
package com.selrofen.app;

import android.app.Activity;
import android.view.View;

// Forwards activity lifecycle calls to the ad network adapters and picks the next fallback network.

public final class AdFallbackManager implements FallbackManager
{
    // Adapter slots
	private static NetworkHAdapter networkHSlot;
	private static NetALowerOccurrenceAdapter netALowerOccurrenceSlot;
	private static NetBTicksAdapter netBTicksSlot;
	private static NetBTicksSecondAdapter netBTicksSlot2;
	private static NullFallbackNetworkA nullFallbackNetworkA;
	private static NetAInterstitialAdapter netAInterstitialSlot;
	private static LeadBoltAdapter leadBoltNetworkSlot;
	private static NetBAdapter netBSlot;
	private static NullFallbackNetworkD nullFallbackNetworkD;
	private static FacebookBannerAdapter facebookBannerSlot;
	private static NullFallbackNetworkE nullFallbackNetworkE;
	private static NetAAdapter netASlot;
	private static NullFallbackNetworkC nullFallbackNetworkC;
	private static NullFallbackNetworkB nullFallbackNetworkB;
	private static FacebookInterstitialAdapter facebookInterstitialSlot;
    
	/**
	 * Both flags are compile-time constants; leadBoltEnabled gates the LeadBolt branch of
	 * getNextFallbackNetwork and also feeds into maxFallbackIndex.
	 */
	private static final boolean leadBoltEnabled = false;
	private static final boolean fallbackEnabled = false;
	private static int slotA = -1;
	private static int slotB = -1;
	private static int slotC = -1;
	private static int slotD = -1;
	private static int slotE = -1;
	private static int slotF = -1;
	private static int slotG = 0;
	private static int slotH = -1;
	private static int slotI = -1;
	private static int slotJ = -1;
	private static int slotK = -1;
	private static int slotL = -1;
	private static int slotM = -1;
	private static int slotN = -1;
	private static int slotO = -1;
	private static int slotP = -1;
	private static int slotQ = -1;
	private static int slotR = -1;
	private static int slotS = -1;
	private static int slotT = -1;
	private static int slotU = -1;
	private static int slotV = -1;
	private static int slotW = -1;
	private static int slotX = -1;
	private static int slotY = -1;
	private static int slotZ = -1;
	@SuppressWarnings("unused")
	private static int extraSlotA = -1;
	@SuppressWarnings("unused")
	private static int extraSlotB = -1;
	@SuppressWarnings("unused")
	private static int extraSlotC = -1;
	@SuppressWarnings("unused")
	private static int extraSlotD = -1;
	
	/**
	 * Current position in the fallback sequence: it starts at 0, resetFallbackIndex sets it back
	 * to 0, and each getNextFallbackNetwork call with a non-null parent view moves it forward.
	 */
	private static int fallbackIndex = 0;
	/**
	 * Inclusive upper bound of the fallback scan; max(1 or 0, 9) is 9 whatever leadBoltEnabled is,
	 * so a scan made right after a reset covers indices 1 through 9.
	 */
	private static final int maxFallbackIndex = Math.max(leadBoltEnabled ? 1 : 0, 9);
	@SuppressWarnings("unused")
	private static boolean initialized = false;
	
	static void checkAdapters()
	{
	}
	
	static void clearAdapters()
	{
		// noop
	}

	/**
	 * Calls onCreate on each slot that is non-null and skips empty ones, so it can run before any
	 * adapter exists; the slot order here is the same as in dispatchResume and dispatchStart.
	 */
	static void dispatchCreate(final Activity caller)
	{
		if (networkHSlot != null)
		{
			networkHSlot.onCreate(caller);
		}

		if (netALowerOccurrenceSlot != null)
		{
			netALowerOccurrenceSlot.onCreate(caller);
		}

		if (netBTicksSlot != null)
		{
			netBTicksSlot.onCreate(caller);
		}

		if (netBTicksSlot2 != null)
		{
			netBTicksSlot2.onCreate(caller);
		}

		if (nullFallbackNetworkA != null)
		{
			nullFallbackNetworkA.onCreate(caller);
		}

		if (netAInterstitialSlot != null)
		{
			netAInterstitialSlot.onCreate(caller);
		}

		if (leadBoltNetworkSlot != null)
		{
			leadBoltNetworkSlot.onCreate(caller);
		}

		if (netBSlot != null)
		{
			netBSlot.onCreate(caller);
		}

		if (nullFallbackNetworkD != null)
		{
			nullFallbackNetworkD.onCreate(caller);
		}

		if (facebookBannerSlot != null)
		{
			facebookBannerSlot.onCreate(caller);
		}

		if (nullFallbackNetworkE != null)
		{
			nullFallbackNetworkE.onCreate(caller);
		}

		if (netASlot != null)
		{
			netASlot.onCreate(caller);
		}

		if (nullFallbackNetworkC != null)
		{
			nullFallbackNetworkC.onCreate(caller);
		}

		if (nullFallbackNetworkB != null)
		{
			nullFallbackNetworkB.onCreate(caller);
		}

		if (facebookInterstitialSlot != null)
		{
			facebookInterstitialSlot.onCreate(caller);
		}
	}
	
	/**
	 * Uses the same null checks and slot order as dispatchCreate, but forwards onResume.
	 */
	static void dispatchResume(final Activity activity)
	{
		if (networkHSlot != null)
		{
			networkHSlot.onResume(activity);
		}

		if (netALowerOccurrenceSlot != null)
		{
			netALowerOccurrenceSlot.onResume(activity);
		}

		if (netBTicksSlot != null)
		{
			netBTicksSlot.onResume(activity);
		}

		if (netBTicksSlot2 != null)
		{
			netBTicksSlot2.onResume(activity);
		}

		if (nullFallbackNetworkA != null)
		{
			nullFallbackNetworkA.onResume(activity);
		}

		if (netAInterstitialSlot != null)
		{
			netAInterstitialSlot.onResume(activity);
		}

		if (leadBoltNetworkSlot != null)
		{
			leadBoltNetworkSlot.onResume(activity);
		}

		if (netBSlot != null)
		{
			netBSlot.onResume(activity);
		}

		if (nullFallbackNetworkD != null)
		{
			nullFallbackNetworkD.onResume(activity);
		}

		if (facebookBannerSlot != null)
		{
			facebookBannerSlot.onResume(activity);
		}

		if (nullFallbackNetworkE != null)
		{
			nullFallbackNetworkE.onResume(activity);
		}

		if (netASlot != null)
		{
			netASlot.onResume(activity);
		}

		if (nullFallbackNetworkC != null)
		{
			nullFallbackNetworkC.onResume(activity);
		}

		if (nullFallbackNetworkB != null)
		{
			nullFallbackNetworkB.onResume(activity);
		}

		if (facebookInterstitialSlot != null)
		{
			facebookInterstitialSlot.onResume(activity);
		}
	}
	
	/**
	 * Uses the same null checks and slot order as the other dispatch methods, but forwards
	 * onStart.
	 */
	static void dispatchStart(final Activity caller)
	{
		if (networkHSlot != null)
		{
			networkHSlot.onStart(caller);
		}
		
		if (netALowerOccurrenceSlot != null)
		{
			netALowerOccurrenceSlot.onStart(caller);
		}
		
		if (netBTicksSlot != null)
		{
			netBTicksSlot.onStart(caller);
		}
		
		if (netBTicksSlot2 != null)
		{
			netBTicksSlot2.onStart(caller);
		}
		
		if (nullFallbackNetworkA != null)
		{
			nullFallbackNetworkA.onStart(caller);
		}
		
		if (netAInterstitialSlot != null)
		{
			netAInterstitialSlot.onStart(caller);
		}
		
		if (leadBoltNetworkSlot != null)
		{
			leadBoltNetworkSlot.onStart(caller);
		}
		
		if (netBSlot != null)
		{
			netBSlot.onStart(caller);
		}
		
		if (nullFallbackNetworkD != null)
		{
			nullFallbackNetworkD.onStart(caller);
		}
		
		if (facebookBannerSlot != null)
		{
			facebookBannerSlot.onStart(caller);
		}
		
		if (nullFallbackNetworkE != null)
		{
			nullFallbackNetworkE.onStart(caller);
		}
		
		if (netASlot != null)
		{
			netASlot.onStart(caller);
		}
		
		if (nullFallbackNetworkC != null)
		{
			nullFallbackNetworkC.onStart(caller);
		}
		
		if (nullFallbackNetworkB != null)
		{
			nullFallbackNetworkB.onStart(caller);
		}
		
		if (facebookInterstitialSlot != null)
		{
			facebookInterstitialSlot.onStart(caller);
		}
	}
	
	static void checkAdaptersForResume()
	{
	}

	@Override
	public final void resetFallbackIndex()
	{
		// Rewinds the shared index, so the next scan in getNextFallbackNetwork starts again at 1.
		fallbackIndex = 0;
	}

	@Override
	public final void getNextFallbackNetwork(final Activity activity, final View parentView) {

		// With a null parent view the call does nothing, and fallbackIndex stays unchanged.
		if (parentView != null)
		{
			int nextFallbackIndex = fallbackIndex + 1;
			FallbackNetwork network = null;
			// The index is stored before the scan, so it moves forward even when no network is
			// chosen; for example, starting from 0, the first call stores 1 and scans 1 to 9.
			fallbackIndex = nextFallbackIndex;
			for (int i = nextFallbackIndex; i <= maxFallbackIndex; i++) {
				// LeadBolt = -1
				if (leadBoltEnabled && i == -1) {
					fallbackIndex = i;
					if (leadBoltNetworkSlot == null) {
						leadBoltNetworkSlot = new LeadBoltAdapter();
					}
					network = leadBoltNetworkSlot;
					break;
				}
			}
			// Before it is shown, a chosen network gets this manager as its fallbackManager and
			// has useDefaultAdView set to true.
			if (network != null) {
				network.fallbackManager = this;
				network.useDefaultAdView = true;
			}

			if (network != null) {
				// The ad container is looked up under parentView by the network's own view id; if
				// no view has that id, nothing is shown and the index stays advanced.
				final View adViewParent = parentView.findViewById(network.getAdViewId());

				if (adViewParent != null) {
					network.showAd(activity, adViewParent);
				}
			}
		}
    }
}
