/*
 * Stand-in for the InMobi SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.inmobi.androidsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** An empty banner view, holding no ad and so taking no room. */
public class IMAdView extends FrameLayout {
	private IMAdListener listener;

	public IMAdView(Context context, int adSize, String appId) {
		super(context);
	}

	/**
	 * Ignored here; no ad is ever refreshed.
	 */
	public void setRefreshInterval(int seconds) {
	}

	public void setIMAdListener(IMAdListener listener) {
		this.listener = listener;
	}

	public void loadNewAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}
}
