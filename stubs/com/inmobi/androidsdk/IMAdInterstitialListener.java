/*
 * Stand-in for the InMobi SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.inmobi.androidsdk;

/** Hears how an interstitial request ended. */
public interface IMAdInterstitialListener {
	void onShowAdScreen(IMAdInterstitial ad);

	void onLeaveApplication(IMAdInterstitial ad);

	void onDismissAdScreen(IMAdInterstitial ad);

	void onAdRequestLoaded(IMAdInterstitial ad);

	void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode errorCode);
}
