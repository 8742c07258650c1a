/*
 * Stand-in for the AppBrain SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.appbrain;

import android.content.Context;

/** Entry point of the SDK. */
public final class AppBrain {
	private static final Ads ADS = new Ads();

	private AppBrain() {
	}

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	/** Interstitials: none is ever shown. */
	public static final class Ads {
		/**
		 * Always false here: nothing is shown, unlike the SDK.
		 */
		public boolean showInterstitial(Context context) {
			return false;
		}
	}
}
