package jp.tjkapp.adfurikunsdk.moviereward;

/** Stand-in for Adfurikun's AdfurikunMovieError: why a video failed to prepare. */
public class AdfurikunMovieError {
	public int errorType;
}
