package jp.tjkapp.adfurikunsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Adfurikun's interstitial ads (no ad network here). Each added setting is an index
 * whose ad loads on the main thread; a shown ad is closed by the user at once, through its end
 * button when the setting has an end text.
 */
public class AdfurikunIntersAd {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final List<String> endTexts = new ArrayList<String>();
	private static final List<Integer> loaded = new ArrayList<Integer>();

	public static void addIntersAdSetting(Activity activity, String appKey, String title, int frequency, int max, String buttonText, String endText) {
		final int index = endTexts.size();
		endTexts.add(endText);
		handler.post(new Runnable() {
			public void run() {
				if (index < endTexts.size()) loaded.add(index);
			}
		});
	}

	public static boolean isLoadFinished(int index) {
		return loaded.contains(index);
	}

	public static void showIntersAd(Activity activity, final int index, final OnAdfurikunIntersAdFinishListener listener) {
		handler.post(new Runnable() {
			public void run() {
				if (listener == null) return;
				if (loaded.contains(index) && endTexts.get(index).length() > 0) listener.onAdfurikunIntersAdCustomClose(index);
				else if (loaded.contains(index)) listener.onAdfurikunIntersAdClose(index);
				else listener.onAdfurikunIntersAdError(index, 0);
			}
		});
	}

	public static void adfurikunIntersAdFinalizeAll() {
		handler.removeCallbacksAndMessages(null);
		endTexts.clear();
		loaded.clear();
	}
}
