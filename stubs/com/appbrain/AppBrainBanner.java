/*
 * Stand-in for the AppBrain SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty banner view, holding no ad and so taking no room. */
public class AppBrainBanner extends FrameLayout {
	public AppBrainBanner(Context context) {
		super(context);
	}

	/**
	 * Empty here: never loads an ad.
	 */
	public void requestAd() {
	}
}
