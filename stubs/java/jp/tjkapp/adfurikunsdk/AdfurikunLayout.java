package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Adfurikun's AdfurikunLayout (no ad network here): a FrameLayout showing a plain
 * placeholder ad, numbered, that rotates to the next every 30 seconds while rotating and resumed.
 */
public class AdfurikunLayout extends FrameLayout {
	static final long ROTATE_MILLIS = 30000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TextView ad;
	private String appKey = "";
	private int shown;
	private boolean rotating;
	private boolean paused;
	private final Runnable rotate = new Runnable() {
		public void run() {
			nextAd();
			schedule();
		}
	};

	public AdfurikunLayout(Context context) {
		super(context);
		ad = new TextView(context);
		ad.setGravity(Gravity.CENTER);
		ad.setTextColor(Color.BLACK);
		ad.setBackgroundColor(Color.LTGRAY);
		ad.setVisibility(INVISIBLE);
		addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdfurikunAppKey(String key) {
		appKey = key;
	}

	/** Ads change without an animation here. */
	public void setTransitionType(int type) {}

	public void startRotateAd() {
		rotating = true;
		nextAd();
		schedule();
	}

	public void stopRotateAd() {
		rotating = false;
		handler.removeCallbacks(rotate);
	}

	public void restartRotateAd() {
		if (!rotating) startRotateAd();
	}

	public void nextAd() {
		if (appKey == null || appKey.length() == 0) return;
		shown++;
		ad.setText("Ad " + shown);
		ad.setVisibility(VISIBLE);
	}

	public void onResume() {
		paused = false;
		schedule();
	}

	public void onPause() {
		paused = true;
		handler.removeCallbacks(rotate);
	}

	public void destroy() {
		stopRotateAd();
		removeAllViews();
	}

	private void schedule() {
		handler.removeCallbacks(rotate);
		if (rotating && !paused) handler.postDelayed(rotate, ROTATE_MILLIS);
	}
}
