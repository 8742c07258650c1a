/*
 * Stand-in for the InMobi SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.inmobi.androidsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad that never becomes ready. */
public class IMAdInterstitial {
	public enum State {
		INIT, READY
	}

	private IMAdInterstitialListener listener;

	public IMAdInterstitial(Context context, String appId) {
	}

	public void setIMAdInterstitialListener(IMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadNewAd() {
		// reads the listener when the answer comes, as the SDK does
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdRequestFailed(IMAdInterstitial.this, IMAdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	/**
	 * Always INIT here, since loadNewAd never makes the ad ready.
	 */
	public State getState() {
		return State.INIT;
	}

	public void show() {
	}
}
