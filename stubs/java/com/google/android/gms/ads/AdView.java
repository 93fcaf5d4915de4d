/*
 * A load never uses the network: with unit ID and size set it shows a gray text placeholder, where
 * the SDK fetches one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' AdView (no ad network here): a FrameLayout that, once a load
 * succeeds on the main thread, shows a plain placeholder banner.
 */
public class AdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId = "";
	private AdSize adSize;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			public void run() {
				if (adUnitId == null || adUnitId.length() == 0 || adSize == null) {
					if (listener != null) listener.onAdFailedToLoad(1);	// invalid request
					return;
				}
				removeAllViews();
				TextView ad = new TextView(getContext());
				ad.setText("Ad");
				ad.setGravity(Gravity.CENTER);
				ad.setTextColor(Color.BLACK);
				ad.setBackgroundColor(Color.LTGRAY);
				addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (listener != null) listener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		removeAllViews();
	}
}
