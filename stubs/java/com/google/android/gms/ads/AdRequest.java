package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdRequest: nothing is requested from a network here. */
public class AdRequest {
	AdRequest() {}

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
