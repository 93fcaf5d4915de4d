package jp.co.imobile.sdkads.android;

/** Stand-in for i-mobile's ImobileSdkAdListener (the SDK's own spelling "Cliclk" kept). */
public abstract class ImobileSdkAdListener {
	public void onAdReadyCompleted() {}

	public void onAdShowCompleted() {}

	public void onAdCliclkCompleted() {}

	public void onAdCloseCompleted() {}

	public void onFailed(FailNotificationReason reason) {}
}
