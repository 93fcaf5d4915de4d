package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (no ad network here). The ads call these in the
 * SDK's order: loaded (or failed), opened, closed.
 */
public abstract class AdListener {
	public void onAdLoaded() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdOpened() {}

	public void onAdLeftApplication() {}

	public void onAdClosed() {}
}
