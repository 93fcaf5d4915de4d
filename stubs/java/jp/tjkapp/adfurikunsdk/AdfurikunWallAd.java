package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

/**
 * Stand-in for Adfurikun's wall ads (no ad network here). The SDK shows the wall in its own
 * screen; here nothing is shown, so the app stays in front.
 */
public class AdfurikunWallAd {
	public static void initializeWallAdSetting(Activity activity, String appKey) {}

	public static void showWallAd(Activity activity, Object finishListener) {}

	public static void adfurikunWallAdFinalizeAll() {}
}
