/*
 * Drives the reward SDK singleton against a local stub host under Robolectric. The tests check the
 * connection state, the queued-action store, session timing, overlay views and the ad controller's
 * start-up path. setUp starts the host and registers a status listener that records achievements,
 * user updates and state changes in heard. tearDown stops the host. startHost and await are shared
 * with the other SDK tests. RewardSdk, RewardState and AppConfig are singletons, so each test sets
 * the configuration values it depends on and initializes the SDK again.
 */
package jp.co.valvilio.reward.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.sample.reward.sdk.core.RewardState;
import jp.co.sample.reward.sdk.core.content.ContentSpec;
import jp.co.sample.reward.sdk.core.state.ConnectionState;
import jp.co.sample.reward.sdk.data.config.AppConfig;
import jp.co.sample.reward.sdk.data.event.EventStore;
import jp.co.sample.reward.sdk.prefs.SessionPrefs;
import jp.co.sample.reward.sdk.request.view.ViewRequest;
import jp.obdeTia.AdController;
import jp.obdeTia.GameEngine;
import selvevik.app.selvevikBox.AppActivity;
import selvevik.app.selvevikBox.AppConfigFactory;
import jp.obdeTia.AdServerRequest;
import stubs.server.RewardHostHandler;
import stubs.server.StubServer;

import static jp.co.sample.reward.sdk.core.state.ConnectionState.*;

@RunWith(RobolectricTestRunner.class)
public class RewardSdkTest {
	/**
	 * A singleton, so its state carries over from one test to the next.
	 */
	private final RewardSdk sdk = RewardSdk.getInstance();
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private StubServer server;
	private Activity activity;

	/** Points the SDK's settings at a reward host stand-in that knows APP1. */
	public static StubServer startHost(String appCode) throws Exception {
		// The host always registers APP1, whatever appCode is passed. Any other code is written to
		// the settings but stays unknown to the host.
		StubServer server = new StubServer(StubServer.defaultData()).add(new RewardHostHandler().register("APP1")).start();
		AppConfig config = AppConfig.getInstance();
		config.put("rewardscheme", "http");
		config.put("rewardhost", "127.0.0.1");
		config.put("rewardapiport", String.valueOf(server.port()));
		config.put("rewardappcode", appCode);
		return server;
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds and runs queued main-looper tasks each round. The
		// condition is checked before the first sleep, so a condition that is already true returns
		// at once.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Before
	public void setUp() throws Exception {
		server = startHost("APP1");
		// A limit of 50 keeps the offline cap out of reach except in the test that lowers it to 3.
		AppConfig.getInstance().put("rewardactionofflinecount", "50");
		RewardState.getInstance().setStatusListener(new RewardState.StatusListener() {
			public void onUnclaimedAchievement(JSONObject achievement) { heard.add("achievement " + achievement.optString("id")); }
			public void onUserUpdated(JSONObject user) { heard.add("user " + user); }
			public void onConnectionChanged(ConnectionState state) { heard.add("state " + state); }
		});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ConnectionState state() {
		return RewardState.getInstance().getConnectionState();
	}

	private String lastSync() {
		List<String> syncs = server.received("/api/sync");
		// Returns the text of the latest recorded /api/sync request, or "" when none arrived.
		return syncs.isEmpty() ? "" : syncs.get(syncs.size() - 1);
	}

	@Test
	public void syncStartsTheSessionSendsTheQueueAndHearsTheAchievement() throws Exception {
		sdk.initialize(activity);
		// initialize alone leaves the state OFFLINE. The first sync is only sent on onResume.
		assertEquals(OFFLINE, state());
		sdk.recordAction("a1");
		sdk.onResume(activity);
		await(() -> state() == ONLINE && server.received("/api/event").size() == 1);
		// event=1 on the sync marks a new session. The queued a1 then goes out as a single
		// /api/event request.
		assertTrue(lastSync(), lastSync().contains("event=1"));
		assertTrue(server.received("/api/event").get(0).contains("id=a1"));
		await(() -> EventStore.getCount(activity) == 0);
		// A second resume, this time without an activity, syncs again. The session is still fresh,
		// so the sync carries event=0 and the host answers with the achievement for a1.
		sdk.onResume(null);
		await(() -> heard.contains("achievement a1"));
		assertTrue(lastSync(), lastSync().contains("event=0"));
		// The entry three from the end must be a user update holding "sessions":1.
		assertTrue(heard.toString(), heard.contains("state ONLINE") && heard.get(heard.size() - 3).contains("\"sessions\":1"));
	}

	@Test
	public void sessionLastsTenMinutesFromItsStart() throws Exception {
		sdk.initialize(activity);
		// A session that started 9 minutes ago is within the 10-minute limit, so the sync carries
		// event=0. One that started 11 minutes ago is replaced, so the sync carries event=1.
		SessionPrefs.saveSessionTime(activity, DateUtil.formatSessionTime(new Date(System.currentTimeMillis() - 9 * 60000)));
		sdk.onResume(activity);
		await(() -> state() == ONLINE);
		assertTrue(lastSync().contains("event=0"));
		SessionPrefs.saveSessionTime(activity, DateUtil.formatSessionTime(new Date(System.currentTimeMillis() - 11 * 60000)));
		sdk.onResume(activity);
		await(() -> server.received("/api/sync").size() == 2);
		assertTrue(lastSync().contains("event=1"));
	}

	@Test
	public void malformedAndUnknownAppCodesAreInvalid() throws Exception {
		sdk.initialize(activity);
		sdk.recordAction("a1");
		// An empty code is rejected inside initialize without any request, and changing the code
		// also drops the queued a1.
		AppConfig.getInstance().put("rewardappcode", "");
		sdk.initialize(activity);
		assertEquals(APPCODEINVALID, state());
		assertFalse(sdk.isReadyToShow());
		assertEquals("a changed app code drops the queue", 0, EventStore.getCount(activity));
		// A resume under the invalid code sends no sync, which the single count at the end
		// confirms.
		sdk.onResume(activity);
		AppConfig.getInstance().put("rewardappcode", "NOPE");
		sdk.initialize(activity);
		// NOPE is well formed, so initialize leaves the state OFFLINE. Only the host's answer to
		// the sync moves it to APPCODEINVALID.
		assertEquals(OFFLINE, state());
		sdk.onResume(activity);
		await(() -> state() == APPCODEINVALID);
		assertEquals(1, server.received("/api/sync").size());
	}

	@Test
	public void offlineActionsStopAtTheLimitAndGoOutWhenTheNetworkReturns() throws Exception {
		AppConfig.getInstance().put("rewardactionofflinecount", "3");
		sdk.initialize(activity);
		sdk.registerNetworkReceiver(activity);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// The shadow ConnectivityManager now reports a disconnected network. The broadcast reaches
		// the receiver registered above once the looper idles.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("state OFFLINE", heard.get(heard.size() - 1));
		for (int i = 0; i < 5; i++) sdk.recordAction("b" + i);
		// Five actions are recorded while offline, and the limit of 3 caps the store.
		assertEquals(3, EventStore.getCount(activity));
		shadowOf(cm).setActiveNetworkInfo(up);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Restoring the saved network info and broadcasting again sends the three stored actions
		// as three /api/event requests and empties the store.
		await(() -> EventStore.getCount(activity) == 0 && server.received("/api/event").size() == 3);
		assertEquals(ONLINE, state());
		sdk.unregisterNetworkReceiver(activity);
	}

	/**
	 * Depth-first search for a TextView whose text matches exactly. Returns the first match, or
	 * null when none is found.
	 */
	private static View find(View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void oneOverlayAtATimeThePortalOpensThePageAndOptOutIsKept() throws Exception {
		sdk.initialize(activity);
		final boolean[] closed = {false};
		// The modal is shown first. The banner and portal requests that follow leave content with
		// just that one overlay.
		sdk.showView(new ViewRequest(ViewRequest.ViewType.MODAL, new ContentSpec("You earned a reward", () -> closed[0] = true)));
		sdk.showView(new ViewRequest(ViewRequest.ViewType.BANNER, new ContentSpec("x", null)));
		sdk.showPortal();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		// The × button removes the modal and runs its close callback.
		find(content, "×").performClick();
		assertTrue(closed[0]);
		assertEquals(0, content.getChildCount());
		sdk.showPortal();
		// The portal's Rewards entry removes the overlay, starts an activity on the portal home
		// page and sends one session request.
		find(content, "Rewards").performClick();
		assertEquals(0, content.getChildCount());
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.url() + "portal/home", page.getStringExtra("weburl"));
		await(() -> server.received("/api/session?").size() == 1);
		assertTrue(sdk.isOptedIn());
		sdk.setUserOptOut(true);
		assertFalse(sdk.isOptedIn());
	}

	@Test
	@Config(qualifiers = "ja")
	public void adControllerStartsTheSdkWhenItsRewardKeyIsSet() throws Exception {
		final int[] shown = {0};
		GameEngine engine = new GameEngine();
		engine.debugFlags = AppConfigFactory.createAppConfig();
		engine.debugFlags.serverUrl = server.url();
		// With the app code setting cleared, the /api/appcode request shows that setup took the
		// key from the debug flags' rewardAppKey.
		AppConfig.getInstance().put("rewardappcode", "");
		engine.debugFlags.rewardAppKey = "APP1";
		// This game logic only counts showUnclaimedAchievement calls.
		engine.gameLogic = new AdServerRequest() {
			@Override
			public void showUnclaimedAchievement() {
				shown[0]++;
			}
		};
		engine.setup(AppActivity.class, Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get(), new AdController());
		await(() -> server.received("/api/appcode").size() == 1);
		sdk.recordAction("a1");
		// The first resume sends the queued a1. The second brings back its achievement, which
		// reaches the game logic exactly once.
		engine.onResume();
		await(() -> server.received("/api/event").size() == 1);
		engine.onResume();
		await(() -> shown[0] == 1);
		assertEquals(ONLINE, state());
	}
}
