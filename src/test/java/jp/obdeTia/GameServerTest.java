/*
 * Exercises ads, the title banner, ranking cards, news, sharing and the user id against a local
 * StubServer. Its GameServerHandler records A/B groups, break reports and scores. Most tests go
 * through launch(), which lets the self-ad list and ad config requests settle. They then poll with
 * until(), which sleeps and drains the main looper so that work posted from other threads lands.
 * engineWith() instead builds a GameEngine by hand with chosen SDK keys and a game logic that
 * appends each exit and coin callback to heard. The final group checks parseServerConfig,
 * pickWeightedAd, the cut-in counters, queueRank and TwitterFetchListener directly.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import selvevik.app.selvevikBox.AppActivity;
import selvevik.app.selvevikBox.AppActivityTest;
import selvevik.app.selvevikBox.AppConfigFactory;
import stubs.server.GameServerHandler;
import stubs.server.StubServer;

/**
 * Ads, the title banner, rank cards and the ranking, news, sharing and UUID sharing, run from the
 * start against the game server stand-in, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {
	StubServer server;
	/**
	 * A new handler per test instance; the assertions read its abGroups, breaks and scores.
	 */
	GameServerHandler handler = new GameServerHandler();
	ActivityController<AppActivity> c;
	GameEngine g;

	@Before
	public void setUp() throws Exception {
		server = AppActivityTest.serve(handler);
	}

	@After
	public void tearDown() {
		AppActivityTest.stop(server);
	}

	private GameEngine launch() throws Exception {
		// c is kept so that tests can pause, stop, destroy and relaunch the activity.
		c = AppActivityTest.launch(null);
		g = AppActivityTest.engine(c);
		// Lets both startup requests settle before the caller reads ad or self-ad state.
		AppActivityTest.settle(server, "selfAdList.php");
		AppActivityTest.settle(server, "adServerDataLoad.php");
		return g;
	}

	/** Runs what the server's answers and the UI thread posted until done holds. */
	private void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 20 ms, about 4 s. The final assert fails the test if done never
		// holds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int count(View v, Class<?> type, String text) {
		// When text is given, each view of the type is cast to TextView, so type must then be a
		// TextView class. A view counts when its text contains text.
		int n = type.isInstance(v) && (text == null || ((TextView)v).getText().toString().contains(text)) ? 1 : 0;
		// Recurses into every child of a ViewGroup, so the count covers the whole subtree.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) n += count(((ViewGroup)v).getChildAt(i), type, text);
		return n;
	}

	private static <T> T find(View v, Class<T> type) {
		// Depth-first: returns the first match in child order, or null if the subtree has none.
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			T t = find(((ViewGroup)v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	/** What a game that passes the identity checks would have (SystemHelper.initBuffers). */
	private void behindTheIdentityChecks() {
		g.gameLogic.expectedPackage = g.packageName;
		g.viewTransform.positionBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		g.viewTransform.texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	@Test
	public void adsLoadTheServerConfigAndRunBannersAndIcons() throws Exception {
		launch();
		AdController ads = (AdController)g.adManager;
		// CUTinRANK reaching 2 shows that the server's ad config has been parsed.
		until(() -> ads.getConfigInt("CUTinRANK") == 2);
		assertTrue(ads.opEnded);
		assertEquals(0, ads.getConfigInt("nend")); // the server's weight, but no key
		String type = g.prefStore.loadString("adABtestType");
		// The handler counts groups per app, index 0 for type A and 1 otherwise, and the saved
		// type's slot must hold exactly one.
		assertEquals(1, handler.abGroups.get("selvevikBox")["A".equals(type) ? 0 : 1]);
		// Only one A/B request reached the server during launch.
		assertEquals(1, server.received("debug_adABtestGet.php").size());

		// banner 0 shows a self ad of the server's list (not this app), is moved, hidden, destroyed
		ads.drawRect(0, 1, 1, 50, false);
		BannerAdController b = ads.banners.get(0);
		// flush runs on every poll round until banner 0 holds an AdImageView.
		until(() -> { ads.flush(); return b.adView instanceof AdImageView; });
		assertEquals("selvevikQuiz", ((AdImageView)b.adView).appName);
		ads.setPosition(0, 10, 20);
		ads.setBannerHidden(0, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The position is in design units, so the container's pixel y is 20 * scale.
		assertEquals(20 * g.viewTransform.scale, b.adContainer.getY(), 0.01);
		assertEquals(View.INVISIBLE, b.adContainer.getVisibility());
		// setMode(0) removes every banner and empties the old container once the looper has run.
		ads.setMode(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ads.banners.isEmpty());
		assertEquals(0, b.adContainer.getChildCount());

		// the next banner draws the next app, whose image the server lacks: a break report
		ads.drawRect(1, 1, 0, 50, false);
		// Polls until the handler records a break report for the image the server lacks.
		until(() -> { ads.flush(); return !handler.breaks.isEmpty(); });
		assertTrue(handler.breaks.get(0), handler.breaks.get(0).startsWith("selvevikDrum50_0~java.io.FileNotFoundException"));
		// a 250-high banner at the bottom sits its height above it
		g.viewTransform.scale = 1.5f;
		ads.drawRect(2, 1, 1, 250, false);
		ads.setSize(2, 1); // aligned to the bottom
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((GameEngine.scaleY - 250) * g.viewTransform.scale, ads.banners.get(2).adContainer.getY(), 0.01);

		// an icon ad, behind its key, is placed and removed
		g.debugFlags.adfuriIconKey = "icon-key";
		ads.parseServerConfig("iconADFURI~1");
		assertEquals(1, ads.collide(new float[][] {{10, 10, 60, 60}}, new float[][] {{0, 0}}, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// An AdfurikunLayout appears in the root layout once the looper runs; applyMatrix then
		// removes it.
		assertEquals(1, count(g.rootLayout, AdfurikunLayout.class, null));
		ads.applyMatrix(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(g.rootLayout, AdfurikunLayout.class, null));
	}

	/** The engine as AppActivity sets it up, with the SDK keys a test gives and a game logic that notes the ad hooks. */
	private final StringBuilder heard = new StringBuilder();
	private AdController engineWith(java.util.function.Consumer<DebugFlags> keys) {
		// Builds the engine without launching AppActivity. The config comes first, then the test's
		// keys, then the recording game logic, all before setup.
		g = new GameEngine();
		g.debugFlags = AppConfigFactory.createAppConfig();
		keys.accept(g.debugFlags);
		g.gameLogic = new AdServerRequest() {
			@Override
			public void onAppExit() { heard.append("exit "); }
			@Override
			public void addCoins(int coins) { heard.append("coins " + coins + " "); }
		};
		// setup gets AppActivity as the activity class, a bare FragmentActivity as host and a
		// fresh AdController as ad manager.
		g.setup(AppActivity.class, Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get(), new AdController());
		// Drains what setup posted to the main looper before the ad manager is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return (AdController)g.adManager;
	}

	@Test
	public void aWallShowsAndItsCloseShowsACutinThroughTheStandIns() throws Exception {
		AdController ads = engineWith(f -> { f.imobileWallSpotId = "wall"; f.chartboostAppId = "cb"; });
		assertTrue(Chartboost.hasInterstitial("Home Screen")); // cached at the start
		// Weights the wall network and one cut-in network at 1 and the others at 0. CUTinWALL 1
		// makes a wall's close show a cut-in.
		ads.parseServerConfig("wallIMOBILE~1~PRadmob~0~cutCBOOST~1~cutADMOB~0~CUTinWALL~1");
		ads.reset(); // the ranking's wall button
		assertTrue(ads.imobileWallOpen);
		shadowOf(Looper.getMainLooper()).idle(); // the wall shows and is closed: the 1st close shows a cut-in
		assertFalse(ads.imobileWallOpen);
		// The cut-in used up the cached interstitial.
		assertFalse(Chartboost.hasInterstitial("Home Screen"));
	}

	@Test
	public void backKeyShowsTheEndAdWhoseEndButtonExitsTheApp() throws Exception {
		engineWith(f -> f.adfuriInterKey = "inter");
		// The back key is consumed. After the looper runs, exactly one exit was heard, the
		// activity is finishing and no exit dialog is kept.
		assertTrue(g.onBackKey(KeyEvent.KEYCODE_BACK, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("exit ", heard.toString());
		assertTrue(g.activity.isFinishing());
		assertNull(g.exitDialog);
	}

	@Test
	public void tapjoyConnectsAndTheBalanceReachesTheGameAsCoins() throws Exception {
		AdController ads = engineWith(f -> f.tapjoyKey = "tj");
		assertNotNull(ads.tapjoyPlacement); // connected: the offer wall is requested
		// currencyBalance is static, so the finally block below resets it for later tests even if
		// the call throws.
		Tapjoy.currencyBalance = 25; // what the player earned
		try {
			ads.requestTapjoyBalance(); // the game's call
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Tapjoy.currencyBalance = 0;
		}
		// The whole balance of 25 reaches addCoins once.
		assertEquals("coins 25 ", heard.toString());
	}

	@Test
	public void titleBannerAndEyeCatchIconComeFromTheSelfAdList() throws Exception {
		launch();
		// The server's self-ad list yields three entries, and the one found by SELVEVIK has
		// priority 1.
		assertEquals(3, g.selfAds.size());
		assertEquals(1, AdIcon.find(g.selfAdIcons, "SELVEVIK").priority);
		g.prefStore.showNewView(); // the title screen: the icon is requested
		until(() -> g.hudLayer.iconView != null);
		// The icon request goes to an image path under /img/selvevik on the server.
		assertTrue(server.received("Icon.png").get(0).contains("/img/selvevik"));
		// A second showNewView, with the icon loaded, leaves the HUD layer showing and pending
		// with its text.
		g.prefStore.showNewView();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(g.hudLayer.isShowing());
		assertTrue(g.hudLayer.isPending());
		assertEquals(1, count(g.hudLayer.topLayout, TextView.class, "Play it now!"));
		// hideNewView clears both showing and pending.
		g.prefStore.hideNewView();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(g.hudLayer.isShowing());
		assertFalse(g.hudLayer.isPending());
	}

	@Test
	public void rankCardsAndTheOnlineRanking() throws Exception {
		launch();
		// a game with one ranked mode and its card (this app's own config has none)
		g.debugFlags.cardCount = 1;
		g.debugFlags.cardLevels = new int[] {0};
		g.debugFlags.cardNames = new String[][] {{"card"}, {"card"}};
		g.rankingView = new RankingView(g.debugFlags);
		g.rankingView.attach(g);
		RankingView rv = g.rankingView;
		behindTheIdentityChecks();
		// A 1080x1920 surface gives the 1.6875 scale and the 44 and 75 offsets used by the touch
		// further down.
		g.renderer.onSurfaceCreated(null, null);
		g.renderer.onSurfaceChanged(null, 1080, 1920);

		// another player is on the board with the 300 that ours sends: a tie, each row its own place
		Map<String, String> bob = new HashMap<>();
		bob.put("uuid", "42");
		bob.put("userName", "Bob");
		bob.put("score", "300");
		bob.put("scoreNo", "score1");
		// Bob's 300 is posted straight to ranking2.php first; the string is the handler's reply to
		// that post.
		assertEquals("300~1~1~300~Bob~1", AdServerRequest.post(server.url() + "ranking2.php", bob));
		g.userName = "Me";
		// Our mode-0 score equals Bob's, so the board holds a tie.
		rv.scores[0] = 300;
		rv.showRanking(0, true, false);
		// Waits until the handler stores both scores under score1.
		until(() -> handler.scores.get("score1").size() == 2);
		// Frames with short sleeps and looper drains let the ranking reply reach the list view.
		for (int i = 0; i < 40; i++) {
			g.renderer.onDrawFrame(null);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		android.widget.ListView list = find(g.rootLayout, android.widget.ListView.class);
		int bobs = 0, mine = 0;
		// Each row view is built through the adapter and searched, and each name must appear in
		// exactly one row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			bobs += count(list.getAdapter().getView(i, null, list), TextView.class, "Bob");
			mine += count(list.getAdapter().getView(i, null, list), TextView.class, "Me(you)");
		}
		assertEquals(1, bobs);
		assertEquals(1, mine);

		// placing 1st of 2 (top 50%) earns the lowest card, r000
		rv.queueRank(1, 2, 300, 0, false);
		// The queued result is applied on the next frame.
		g.renderer.onDrawFrame(null);
		assertEquals(0, rv.cardRanks[0]);
		assertEquals(1, rv.state);
		assertNotNull(rv.cardBitmaps[0]);
		// The earned tier is also saved under selvevikBoxrcR0.
		assertEquals(0, g.prefStore.loadNumber("selvevikBoxrcR0").intValue());
		// sharing saves the card's image in the app's files
		rv.prepareShare(0);
		// prepareShare writes card 0's image as gkc0.png in the files directory.
		assertTrue(new java.io.File(g.activity.getFilesDir(), "gkc0.png").length() > 0);
		// a later result that earns no card keeps the card's score
		rv.queueRank(2, 2, 100, 0, false);
		g.renderer.onDrawFrame(null);
		assertEquals(300, rv.cardTimes[0]);

		// a card pressed as its overlay closes does not open the name dialog in the next overlay
		rv.queueRank(1, 1000, 400, 0, false);
		g.renderer.onDrawFrame(null);
		// Touches minScale / 2 across and 50 units above maxScale / 2, mapped with the 1.6875
		// scale and the 44 and 75 offsets, while the overlay is open.
		g.glView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
				GameEngine.minScale / 2 * 1.6875f, (GameEngine.maxScale / 2 - 50 + 44) * 1.6875f + 75, 0));
		g.renderer.onDrawFrame(null);
		// The card closes after the press has been handled by a frame and before the next result.
		rv.closeCard();
		for (int i = 0; i < 20; i++) g.renderer.onDrawFrame(null);
		// Rank 1 of 2000, 0.05%, opens another overlay, and 40 frames give any leftover press the
		// chance to act on it.
		rv.queueRank(1, 2000, 500, 0, false);
		for (int i = 0; i < 40; i++) g.renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, rv.cardRanks[0]);
		// Counts AlertDialogs whose title matches either name-dialog pattern; none may have been
		// shown.
		assertEquals(0, org.robolectric.shadows.ShadowAlertDialog.getShownDialogs().stream()
				.filter(d -> d instanceof android.app.AlertDialog && shadowOf((android.app.AlertDialog) d).getTitle().toString().matches("your name|\u3042\u306a\u305f\u306e\u540d\u524d")).count());
	}

	@Test
	public void newsFromTheFifthLaunchAreSavedAndLoadedAgain() throws Exception {
		// playCount 4 is stored before launch. This launch sends no news request, and the next one
		// does.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_checkL", 0).edit().putInt("playCount", 4).commit();
		launch();
		assertTrue(server.received("twitterMessage.php").isEmpty()); // the 5th launch is the first to fetch
		// Tearing down and launching again counts one more launch.
		c.pause().stop().destroy();
		launch();
		AppActivityTest.settle(server, "twitterMessage.php");
		// The three messages from the server reach the overlay menu's list.
		until(() -> GameEngine.countNodes(g.overlayMenu.messages) == 3);
		// The highest and lowest ids fetched are saved as the ends of the known range.
		assertEquals("1003", g.prefStore.loadString("twitterMessage_newMaxID"));
		assertEquals("1001", g.prefStore.loadString("twitterMessage_oldMinID"));
		// loadMessages reads the saved messages back, with the newest, 1003, at the head.
		g.overlayMenu.loadMessages();
		assertEquals(3, GameEngine.countNodes(g.overlayMenu.messages));
		assertEquals("1003", g.overlayMenu.messages.head.messageId);
		assertEquals("Tip: snooze rings again in 5 minutes.", g.overlayMenu.messages.head.text);

		c.pause().stop().destroy();
		launch();
		// The third launch sends the saved range ends as parameters. The regex strips everything
		// up to the last '?'.
		AppActivityTest.settle(server, "newMaxID=1003");
		assertEquals("{newMaxID=1003, oldMinID=1001}", server.received("twitterMessage.php").get(1).replaceAll(".*\\?", ""));
	}

	private void resolves(String url, String pkg) {
		// Registers an activity for a VIEW intent on exactly this url in the shadow package
		// manager. Lookups then resolve to pkg with the activity pkg.Main.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), ri);
	}

	@Test
	public void sharingStartsTheIntentsAndOnStartReportsTheShare() throws Exception {
		launch();
		Activity a = c.get();
		g.title = "my score";
		// Tracker.sent is shared between tests, so it is cleared before the hits are checked.
		Tracker.sent.clear();
		g.prefStore.shareTweet();
		Intent tweet = shadowOf(a).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("my score", tweet.getStringExtra(Intent.EXTRA_TEXT));
		// A full return to the foreground. The share is then reported: the pref becomes -1 and an
		// event labelled twitter is sent.
		c.pause().stop().restart().start().resume();
		assertEquals(-1, g.prefStore.getIntPref("share", "twitter", 0));
		assertTrue(Tracker.sent.toString().contains("&el=twitter"));

		// The exact data URI expected for shareText("hi"), registered so that the intent resolves
		// to the messaging app's package.
		String line = "line://msg/text/?hiSAMPLE%20STUDIO%20%28%ef%bd%80%28%28%e3%82%a8%29%c2%b4%29%e3%82%9eFREE%20GAME%21%20iPhone%20%26%20Android%0d%0astudio%2eexample%2fshareE";
		resolves(line, "jp.naver.line.android");
		g.prefStore.shareText("hi");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(line, shadowOf(a).getNextStartedActivity().getDataString());

		// Only a browser resolves the site URL, so the share opens the page instead.
		resolves("https://www.facebook.com/", "com.android.browser");
		g.prefStore.shareToFacebook(); // no Facebook app: its page
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://www.facebook.com/", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void uuidIsMadeSavedEncodedAndAnsweredToSiblings() throws Exception {
		launch();
		Context app = RuntimeEnvironment.getApplication();
		// The id saved in the package's .id preferences, compared later with the broadcast answer.
		String id = app.getSharedPreferences(g.packageName + ".id", 0).getString("id", null);
		StringBuilder digits = new StringBuilder();
		SystemHelper.CacheInputStream in = g.prefStore.openReader("UUID");
		// readEncodedInt returns null at the end of the stream. The numbers read, joined as
		// decimal text, must equal userId.
		for (Number n; (n = g.prefStore.readEncodedInt(in)) != null;) digits.append(n.intValue());
		assertEquals(g.userId, digits.toString());
		assertTrue(new java.io.File(app.getFilesDir(), "saveData_system/UUID").isFile());

		// a sibling app's ordered broadcast is answered with the id
		final Bundle[] answer = {null};
		// An explicit component delivers the broadcast to this app's DataBroadcastReceiver, with
		// -1 as the id extra.
		Intent ask = new Intent().setComponent(new ComponentName(app, DataBroadcastReceiver.class)).putExtra("id", "-1");
		app.sendOrderedBroadcast(ask, null, new android.content.BroadcastReceiver() {
			// getResultExtras(false) returns the result bundle without creating one, so answer
			// stays null if nothing was set.
			public void onReceive(Context context, Intent intent) { answer[0] = getResultExtras(false); }
		}, null, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, answer[0].getString("id"));
		assertEquals(g.packageName, answer[0].getString("PackageName"));
	}

	// ===== The rules they rest on =====

	@Test
	public void weightedAdDrawTakesEachPositiveWeightOnceAHistory() throws Exception {
		AdController ads = (AdController)launch().adManager;
		// x has weight 0 and can never be drawn; y and z have 1 each.
		ads.parseServerConfig("x~0~y~1~z~1");
		java.util.ArrayList<String> history = new java.util.ArrayList<>();
		String first = ads.pickWeightedAd(new String[] {"x", "y", "z"}, history);
		assertTrue("y".equals(first) || "z".equals(first));
		// The pick is recorded in the history list passed in.
		assertEquals(1, history.size());
		// Reusing that history excludes the pick already made, so the second draw returns the
		// other of y and z.
		assertNotEquals(first, ads.pickWeightedAd(new String[] {"x", "y", "z"}, history));
		ads.parseServerConfig("y~0~z~0");
		// x is still 0 from the first config, so with every weight 0 nothing can be drawn and null
		// comes back.
		assertNull(ads.pickWeightedAd(new String[] {"x", "y", "z"}, new java.util.ArrayList<String>()));
	}

	@Test
	public void configRulesZeroNetworksWithoutKeys() throws Exception {
		AdController ads = (AdController)launch().adManager;
		// This config has no SDK keys for nend, cutCBOOST or cutIMOBILE, so their weights become
		// 0, while adMob keeps 7.
		ads.parseServerConfig("used~1~nend~5~cutCBOOST~3~adMob~7~_wallADFURI~4~cutIMOBILE~2");
		assertEquals(0, ads.getConfigInt("nend"));
		assertEquals(0, ads.getConfigInt("cutCBOOST"));
		assertEquals(0, ads.getConfigInt("wallADFURI")); // the override is copied, then zeroed: no key
		assertEquals(0, ads.getConfigInt("cutIMOBILE"));
		assertEquals(7, ads.getConfigInt("adMob"));
		g.debugFlags.nendKey = "key";
		g.debugFlags.adfuriWallKey = "key";
		// With the keys set, nend takes 5. wallADFURI keeps the 4 from the earlier override even
		// though this config has no _wallADFURI.
		ads.parseServerConfig("nend~5~used~0");
		assertEquals(5, ads.getConfigInt("nend"));
		assertEquals(4, ads.getConfigInt("wallADFURI"));
		assertFalse(ads.adsEnabled); // used 0
	}

	@Test
	public void cutinCountersShowEveryNthAndResetOrStayOff() throws Exception {
		AdController ads = (AdController)launch().adManager;
		// The counters are private and are read by reflection.
		java.lang.reflect.Field rank = AdController.class.getDeclaredField("cutinRankCount");
		rank.setAccessible(true);
		ads.parseServerConfig("CUTinRANK~2");
		// With CUTinRANK 2, the first release brings the counter to 1.
		ads.release();
		assertEquals(1, rank.getInt(ads));
		ads.release(); // the 2nd shows a cut-in and starts again
		assertEquals(0, rank.getInt(ads));
		ads.parseServerConfig("CUTinRANK~0");
		// With CUTinRANK 0, release leaves the counter at 0.
		ads.release();
		assertEquals(0, rank.getInt(ads));

		// CUTinBACK~1: a back cut-in at most once an hour
		java.lang.reflect.Field back = AdController.class.getDeclaredField("lastBackCutinTime");
		back.setAccessible(true);
		ads.parseServerConfig("CUTinBACK~1");
		// 10 s ago is within the hour, so showBackCutin leaves the time as it was.
		back.setLong(ads, System.currentTimeMillis() - 10000);
		ads.showBackCutin();
		assertTrue(System.currentTimeMillis() - back.getLong(ads) >= 10000);
		// Exactly an hour ago is old enough: the cut-in shows and the time is set to now, within
		// 10 s.
		back.setLong(ads, System.currentTimeMillis() - 3600 * 1000);
		ads.showBackCutin();
		assertTrue(System.currentTimeMillis() - back.getLong(ads) < 10000);
	}

	@Test
	public void rankUpThresholdsKeepTheBestCard() throws Exception {
		launch();
		// Unlike the ranking test, cardLevels keeps the config's value.
		g.debugFlags.cardCount = 1;
		g.debugFlags.cardNames = new String[][] {{"card"}, {"card"}};
		g.rankingView = new RankingView(g.debugFlags);
		g.rankingView.attach(g);
		RankingView rv = g.rankingView;
		int[][] tries = { // rank, players, score, card tier after it
				{3, 200, 100, 4}, // 1.5%: in (1, 5]
				{60, 100, 300, 4}, // 60%: none
				{1, 1000, 200, 6}, // 0.1%: the best card
				{2, 100, 400, 6}, // 2%: a lower card is not taken
				{1, 1000, 150, 6}};
		for (int[] t : tries) {
			// update() applies each result directly, without frames. The percentage is rank /
			// players * 100, for example 3 / 200 = 1.5%.
			rv.queueRank(t[0], t[1], t[2], 0, false);
			rv.update();
			assertEquals(t[3], rv.cardRanks[0]);
		}
		// The saved score stays 200 from the 0.1% result. Neither the lower-tier 400 nor the
		// same-tier 150 replaced it.
		assertEquals("200", g.prefStore.loadString("selvevikBoxrcS0"));
	}

	@Test
	public void newsIdsMoveOnlyForwardAndABadMessageEndsTheFetch() throws Exception {
		launch();
		// A listener built directly with the saved range 1001..1003 and a body carrying one
		// message with id 1004.
		TwitterFetchListener t = new TwitterFetchListener();
		t.messageScreen = g.overlayMenu;
		t.newMaxId = "1003";
		t.oldMinId = "1001";
		t.request.body = "1~1004~new~a~b~t~0";
		t.onSuccess();
		assertEquals("1004", g.prefStore.loadString("twitterMessage_newMaxID"));
		assertEquals("1", g.prefStore.loadString("twitterMessage_oldMinID")); // none older left
		assertEquals("1004", g.overlayMenu.messages.head.messageId);
		t.request.body = "1~../x~bad~a~b~t~0";
		// loadState is set to 1 so that its reset to 0 is visible.
		g.overlayMenu.loadState = 1;
		// This body's id is not a plain number, which ends the fetch: loadState drops to 0 and the
		// list keeps its one message.
		t.onSuccess();
		assertEquals(0, g.overlayMenu.loadState);
		assertEquals(1, GameEngine.countNodes(g.overlayMenu.messages));
	}

	@Test
	public void uuidDigitsAreSavedAndAReceivedIdIsAdopted() throws Exception {
		launch();
		String id = RuntimeEnvironment.getApplication().getSharedPreferences(g.packageName + ".id", 0).getString("id", null);
		StringBuilder digits = new StringBuilder();
		// Each character of the id, with dashes removed, becomes its digit value or ch - 'A' + 10,
		// appended as decimal text.
		for (char ch : id.replace("-", "").toCharArray()) digits.append(ch <= '9' ? ch - '0' : ch - 'A' + 10);
		assertEquals(digits.toString(), g.userId);

		// a sibling's answer on a first launch: its id is adopted
		g.testMode = false;
		{
			// OrderedBroadcastReceiver is a nested class reached by name, so it is built through
			// its declared no-arg constructor with access forced.
			java.lang.reflect.Constructor<?> k = Class.forName("jp.obdeTia.DataBroadcastReceiver$OrderedBroadcastReceiver").getDeclaredConstructor();
			k.setAccessible(true);
			Intent answer = new Intent().putExtra("id", "1A-2b").putExtra("BootM", 3).putExtra("PackageName", "selvevik.app.quiz");
			((android.content.BroadcastReceiver)k.newInstance()).onReceive(g.activity, answer);
		}
		assertEquals("1A-2b", RuntimeEnvironment.getApplication().getSharedPreferences(g.packageName + ".id", 0).getString("id", null));
		assertEquals("110243", g.userId); // 1, A=10, 2, b=43
		// The BootM value from the answer is stored in preferences named after the sender's
		// package.
		assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("selvevik.app.quiz", 0).getInt("BootM", 0));
	}
}
