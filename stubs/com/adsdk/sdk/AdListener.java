/*
 * Stand-in for the MobFox (com.adsdk.sdk) SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.adsdk.sdk;

/** Hears how a banner request ended. */
public interface AdListener {
	void noAdFound();

	void adShown(Ad ad, boolean succeeded);

	void adLoadSucceeded(Ad ad);

	void adClosed(Ad ad, boolean completed);

	void adClicked();
}
