package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for Adfurikun's reward video (no ad network here): a load prepares on the main thread. */
public class AdfurikunMovieReward {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdfurikunMovieRewardListener listener;

	public AdfurikunMovieReward(String appId, Activity activity) {}

	public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener rewardListener) {
		listener = rewardListener;
	}

	public void load() {
		handler.post(new Runnable() {
			public void run() {
				// Each load here ends in onPrepareSuccess, while the SDK can instead call
				// onPrepareFailure when no video can be prepared.
				if (listener != null) listener.onPrepareSuccess();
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
	}
}
