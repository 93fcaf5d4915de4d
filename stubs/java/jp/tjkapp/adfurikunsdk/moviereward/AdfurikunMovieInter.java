package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Adfurikun's interstitial video (no ad network here): a load prepares on the main
 * thread; play() starts, finishes and closes the video, then loads the next one.
 */
public class AdfurikunMovieInter {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdfurikunMovieInterListener listener;
	private boolean prepared;

	public AdfurikunMovieInter(String appId, Activity activity) {}

	public void setAdfurikunMovieInterListener(AdfurikunMovieInterListener interListener) {
		listener = interListener;
	}

	public void load() {
		handler.post(new Runnable() {
			public void run() {
				prepared = true;
				if (listener != null) listener.onPrepareSuccess();
			}
		});
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void play() {
		if (!prepared) return;
		prepared = false;
		final MovieInterData data = new MovieInterData();
		if (listener != null) listener.onStartPlaying(data);
		handler.post(new Runnable() {
			public void run() {
				if (listener == null) return;
				listener.onFinishedPlaying(data);
				listener.onAdClose(data);
				load();
			}
		});
	}

	public void onStart() {}

	public void onResume() {}

	public void onPause() {}

	public void onStop() {}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
		prepared = false;
	}
}
