/*
 * Receives callbacks from three ad sources for GameEngine: AdMob full-screen ads through the
 * AdListener overrides, Tapjoy connection and placement events, and Adfurikun interstitial events.
 * Most callbacks only write an "adTrace" log line. Tapjoy events form a chain: a successful
 * connect stores a "wall" placement on the shared AdController and requests its content, and a
 * dismissed placement refreshes the balance and requests content again. Failed connects retry a
 * limited number of times, and failed content requests retry unless the error code is 0. Closing
 * an AdMob ad resumes the game, while an Adfurikun custom close ends the activity.
 */
package jp.obdeTia;

import com.google.android.gms.ads.AdListener;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;

class AdEventListener extends AdListener implements TJConnectListener, TJPlacementListener,
														OnAdfurikunIntersAdFinishListener {
	AdController scene;
	GameEngine app;
	int errorCount = 0;

	AdEventListener(GameEngine gameEngine) {
		app = gameEngine;
		// The cast requires app.adManager to be an AdController; the Tapjoy callbacks read its
		// exited flag and store the placement through this reference.
		scene = (AdController)app.adManager;
	}

	public void onAdClosed() {
		DebugLog.logWithTag("adTrace", "admob 全画面閉じる > setAdUseNonServerLoading()");
		app.adManager.resumeGame();
	}

	public void onAdFailedToLoad(int errorCode) {
		DebugLog.logWithTag("adTrace", "admob onAdFailedToLoad " + errorCode);
	}

	public void onAdLeftApplication() {
		DebugLog.logWithTag("adTrace", "admob onAdLeftApplication");
	}

	public void onAdLoaded() {
		DebugLog.logWithTag("adTrace", "admob onAdLoaded");
	}

	public void onAdOpened() {
		DebugLog.logWithTag("adTrace", "admob onAdOpened");
	}

	public void onAdfurikunIntersAdCustomClose(int sZone) {
		// adfurikun interstitial closed with custom behavior; finalize state and exit app
		app.gameLogic.onAppExit();
		app.activity.finish();
	}

	public void onAdfurikunIntersAdClose(int sZone) {
		// no-op
	}

	public void onAdfurikunIntersAdError(int sZone, int errorCode) {
		// no-op
	}

	public void onAdfurikunIntersAdMaxEnd(int sZone) {
		// no-op
	}

	public void onAdfurikunIntersAdSkip(int sZone) {
		// no-op
	}

	public void onConnectFailure() {
		DebugLog.logWithTag("adTrace", "TAPJOY onConnectFailure");
		// The count includes the first failure, so Tapjoy.connect is retried at most nine times:
		// failures 1 to 9 reconnect and the tenth stops. Nothing here resets the counter, not even
		// onConnectSuccess.
		errorCount++;
		if (scene.exited || errorCount >= 10)
			return;
		// Passing this as the listener sends the retry's outcome back to onConnectFailure or
		// onConnectSuccess.
		Tapjoy.connect(app.activity, app.debugFlags.tapjoyKey, null, this);
	}

	public void onConnectSuccess() {
		DebugLog.logWithTag("adTrace", "TAPJOY onConnectSuccess");
		if (scene.exited)
			return;
		// The placement is stored on the controller so that other code can show it; its callbacks
		// come back to this listener.
		scene.tapjoyPlacement = Tapjoy.getPlacement("wall", this);
		scene.tapjoyPlacement.requestContent();
	}

	public void onContentDismiss(TJPlacement placement) {
		DebugLog.logWithTag("adTrace", "TAPJOY 閉じた");
		// After the wall closes, the balance is requested again, and content is preloaded so the
		// placement is ready for the next show.
		scene.requestTapjoyBalance();
		placement.requestContent();
	}

	public void onContentReady(TJPlacement placement) {
		DebugLog.logWithTag("adTrace", "TAPJOY onContentReady");
	}

	public void onContentShow(TJPlacement placement) {
		DebugLog.logWithTag("adTrace", "TAPJOY 開いた");
	}

	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String itemId) {}

	public void onRequestFailure(TJPlacement placement, TJError error) {
		DebugLog.logWithTag("adTrace", "TAPJOY onRequestFailure", error.code, error.message);
		// An error code of 0 ends the retry loop; any other code re-requests content at once, with
		// no counter or delay.
		if (scene.exited || error.code == 0)
			return;
		placement.requestContent();
	}

	public void onRequestSuccess(TJPlacement placement) {
		DebugLog.logWithTag("adTrace", "TAPJOY onRequestSuccess");
	}

	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId,
			int quantity) {}
}
