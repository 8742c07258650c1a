/*
 * Stand-in for the MobFox (com.adsdk.sdk) SDK, which no registry here serves: only the members the app calls.
 * No ad ever loads; listeners hear that the request failed, so the app's own fall-backs run.
 */
package com.adsdk.sdk;

/** An ad that was shown. */
public class Ad {
}
