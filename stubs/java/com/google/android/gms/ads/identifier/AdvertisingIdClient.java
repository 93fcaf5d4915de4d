package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient: this device's advertising ID is a
 * random one made on first use and kept for the process; ad tracking is not limited.
 */
public class AdvertisingIdClient {
	private static String deviceId;

	public static synchronized Info getAdvertisingIdInfo(Context context) {
		if (deviceId == null) deviceId = UUID.randomUUID().toString();
		return new Info(deviceId, false);
	}

	public static class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
