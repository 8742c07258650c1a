/*
 * Stand-in for the InMobi SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.inmobi.androidsdk;

/** An ad request and the ways it can fail. */
public final class IMAdRequest {
	/**
	 * Only NO_FILL here.
	 */
	public enum ErrorCode {
		NO_FILL
	}

	private IMAdRequest() {
	}
}
