/*
 * Tracks one banner's AdMob events for a BannerAdController. Opening and closing an ad toggle the
 * owner's adShowing flag, and a load failure increments the owner's failCount and calls its
 * restartAds.
 */
package jp.obdeTia;

import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener {
	String label;
	BannerAdController owner;

	AdLoadListener(BannerAdController ownerIn) {
		owner = ownerIn;
	}

	/**
	 * Returns this so the label can be set in the same expression as construction; the label only
	 * appears in log lines.
	 */
	AdLoadListener setLabel(String labelIn) {
		label = labelIn;
		return this;
	}

	void logReceived() {
		DebugLog.logWithTag("adTrace", "onReceive  " + label);
	}

	void logFailure(String reason) {
		DebugLog.logWithTag("adTrace", "fail Ad " + reason + " " + label);
		owner.failCount ++;
		owner.restartAds();
	}

	public void onAdClosed() {
		owner.adShowing = false;
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
		logReceived();
	}

	public void onAdOpened() {
		owner.adShowing = true;
	}

	public void onAdFailedToLoad(int errorCode) {
		logFailure("ErrorCode " + errorCode);
	}
}
