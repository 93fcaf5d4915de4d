package jp.tjkapp.adfurikunsdk.moviereward;

/** Stand-in for Adfurikun's MovieRewardData: a reward video and the network that played it. */
public class MovieRewardData extends MovieData {
	public String adnetworkName = "";
}
