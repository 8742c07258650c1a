/*
 * Stand-in for the MobFox (com.adsdk.sdk) SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.adsdk.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.adsdk.sdk.AdListener;

/**
 * An empty banner view, holding no ad and so taking no room; it asks for its ad as soon as it
 * has a listener.
 */
public class AdView extends FrameLayout {
	/**
	 * Every argument is ignored here; no ad request ever leaves the device.
	 */
	public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation,
			boolean animation) {
		super(context);
	}

	public void setAdListener(final AdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.noAdFound();
			}
		});
	}
}
