/*
 * Once started, caching never fails and showing only forgets the location, with no ad or callback;
 * the SDK fetches over the network, can fail, and displays ads.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK (no ad network here). After startWithAppId, caching an
 * interstitial succeeds on the main thread; showing one uses it up.
 */
public class Chartboost {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Set<String> cached = new HashSet<String>();
	private static String appId;
	private static ChartboostDelegate delegate;

	public static void startWithAppId(Activity activity, String id, String signature) {
		appId = id;
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate) {
		delegate = chartboostDelegate;
	}

	public static void setShouldRequestInterstitialsInFirstSession(boolean request) {}

	public static void setShouldPrefetchVideoContent(boolean prefetch) {}

	public static void cacheInterstitial(final String location) {
		if (appId == null) return;
		handler.post(new Runnable() {
			public void run() {
				cached.add(location);
				if (delegate != null) delegate.didCacheInterstitial(location);
			}
		});
	}

	public static boolean hasInterstitial(String location) {
		return cached.contains(location);
	}

	public static void showInterstitial(String location) {
		cached.remove(location);
	}

	public static void onCreate(Activity activity) {}

	public static void onStart(Activity activity) {}

	public static void onResume(Activity activity) {}

	public static void onPause(Activity activity) {}

	public static void onStop(Activity activity) {}

	public static void onDestroy(Activity activity) {
		handler.removeCallbacksAndMessages(null);
		cached.clear();
		appId = null;
		delegate = null;
	}
}
