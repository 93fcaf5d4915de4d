package jp.tjkapp.adfurikunsdk;

/** Stand-in for Adfurikun's interstitial finish listener: how a shown interstitial ended. */
public interface OnAdfurikunIntersAdFinishListener {
	void onAdfurikunIntersAdClose(int index);

	void onAdfurikunIntersAdCustomClose(int index);

	void onAdfurikunIntersAdError(int index, int errorCode);

	void onAdfurikunIntersAdMaxEnd(int index);

	void onAdfurikunIntersAdSkip(int index);
}
