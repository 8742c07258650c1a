/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.google.android.gms.ads;

/** Sizes a banner may ask for. */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
