package jp.tjkapp.adfurikunsdk.moviereward;

/** Stand-in for Adfurikun's MovieData: the video ad a callback is about. */
public class MovieData {
}
