package jp.tjkapp.adfurikunsdk.moviereward;

/** Stand-in for Adfurikun's interstitial video listener. */
public interface AdfurikunMovieInterListener {
	void onPrepareSuccess();

	void onPrepareFailure(AdfurikunMovieError error);

	void onStartPlaying(MovieData data);

	void onFinishedPlaying(MovieData data);

	void onFailedPlaying(MovieData data);

	void onAdClose(MovieData data);
}
