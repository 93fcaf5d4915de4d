package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdSize: the banner size (320x50 dp) the app asks for. */
public class AdSize {
	public static final AdSize BANNER = new AdSize();

	AdSize() {}
}
