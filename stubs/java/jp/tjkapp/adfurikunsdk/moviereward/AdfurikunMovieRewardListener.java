package jp.tjkapp.adfurikunsdk.moviereward;

/** Stand-in for Adfurikun's reward video listener. */
public interface AdfurikunMovieRewardListener {
	void onPrepareSuccess();

	void onPrepareFailure(AdfurikunMovieError error);

	void onStartPlaying(MovieData data);

	void onFinishedPlaying(MovieData data);

	void onFailedPlaying(MovieData data);

	void onAdClose(MovieData data);
}
