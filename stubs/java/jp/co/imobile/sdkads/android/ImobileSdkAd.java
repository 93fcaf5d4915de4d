package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the i-mobile SDK (no ad network here). A registered spot is ready once started;
 * showing it succeeds on the main thread (a full-screen ad shows and the user closes it, an
 * inline or icon ad puts plain placeholder views in the given layout). A spot that was never
 * registered fails.
 */
public class ImobileSdkAd {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Set<String> registered = new HashSet<String>();
	private static final Map<String, ImobileSdkAdListener> listeners = new HashMap<String, ImobileSdkAdListener>();

	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
		registered.add(spotId);
	}

	public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
		registered.add(spotId);
	}

	public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
		listeners.put(spotId, listener);
	}

	public static void start(final String spotId) {
		handler.post(new Runnable() {
			public void run() {
				ImobileSdkAdListener listener = listeners.get(spotId);
				if (listener == null) return;
				if (registered.contains(spotId)) listener.onAdReadyCompleted();
				else listener.onFailed(FailNotificationReason.NOT_REGISTERED);
			}
		});
	}

	public static void stop(String spotId) {}

	public static void startAll() {
		for (String spotId : registered) start(spotId);
	}

	public static void stopAll() {}

	public static void activityDestory() {
		handler.removeCallbacksAndMessages(null);
		registered.clear();
		listeners.clear();
	}

	public static void showAd(Activity activity, String spotId) {
		show(spotId, null, null);
	}

	public static void showAd(Activity activity, String spotId, FrameLayout layout) {
		show(spotId, layout, null);
	}

	public static void showAd(Activity activity, String spotId, FrameLayout layout, ImobileIconParams params) {
		show(spotId, layout, params);
	}

	private static void show(final String spotId, final FrameLayout layout, final ImobileIconParams params) {
		handler.post(new Runnable() {
			public void run() {
				ImobileSdkAdListener listener = listeners.get(spotId);
				if (!registered.contains(spotId)) {
					if (listener != null) listener.onFailed(FailNotificationReason.NOT_REGISTERED);
					return;
				}
				if (layout != null) addPlaceholders(layout, params);
				if (listener == null) return;
				listener.onAdShowCompleted();
				if (layout == null) listener.onAdCloseCompleted();
			}
		});
	}

	/** An inline ad is one 320x50 dp view; icons are iconNumber squares of iconSize pixels. */
	private static void addPlaceholders(FrameLayout layout, ImobileIconParams params) {
		layout.removeAllViews();
		int count = params == null ? 1 : params.iconNumber;
		for (int i = 0; i < count; i++) {
			View ad = new View(layout.getContext());
			ad.setBackgroundColor(Color.LTGRAY);
			FrameLayout.LayoutParams lp;
			if (params == null) {
				lp = new FrameLayout.LayoutParams(dp(layout, 320), dp(layout, 50));
			} else {
				lp = new FrameLayout.LayoutParams(params.iconSize, params.iconSize);
				lp.leftMargin = i * params.iconSize;
			}
			layout.addView(ad, lp);
		}
	}

	private static int dp(View view, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.getResources().getDisplayMetrics());
	}
}
