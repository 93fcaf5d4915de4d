package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK (no offer wall server here). Connecting with a key succeeds on the
 * main thread. The currency balance is 0 (nothing earned) unless a test sets currencyBalance.
 */
public class Tapjoy {
	public static int currencyBalance = 0;

	static final Handler handler = new Handler(Looper.getMainLooper());

	public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
		handler.post(new Runnable() {
			public void run() {
				if (listener == null) return;
				if (sdkKey != null && sdkKey.length() > 0) listener.onConnectSuccess();
				else listener.onConnectFailure();
			}
		});
	}

	/** There is no SDK log here. */
	public static void setDebugEnabled(boolean enable) {}

	public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onGetCurrencyBalanceResponse("", currencyBalance);
			}
		});
	}

	public static void onActivityStart(Activity activity) {}

	public static void onActivityStop(Activity activity) {}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
		return new TJPlacement(listener);
	}
}
