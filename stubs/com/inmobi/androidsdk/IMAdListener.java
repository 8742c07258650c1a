/*
 * Stand-in for the InMobi SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.inmobi.androidsdk;

/** Hears how a banner request ended. */
public interface IMAdListener {
	void onShowAdScreen(IMAdView adView);

	void onLeaveApplication(IMAdView adView);

	void onDismissAdScreen(IMAdView adView);

	void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode);

	void onAdRequestCompleted(IMAdView adView);
}
