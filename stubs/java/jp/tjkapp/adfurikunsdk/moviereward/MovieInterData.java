package jp.tjkapp.adfurikunsdk.moviereward;

/** Stand-in for Adfurikun's MovieInterData: an interstitial video. */
public class MovieInterData extends MovieData {
}
