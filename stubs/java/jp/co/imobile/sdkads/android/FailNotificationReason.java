package jp.co.imobile.sdkads.android;

/** Stand-in for i-mobile's FailNotificationReason: why an ad failed. */
public enum FailNotificationReason {
	NOT_REGISTERED
}
