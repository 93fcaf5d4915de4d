/*
 * Robolectric tests of AppActivity's launch and keys, plus static helpers that other test classes
 * share. serve must run before launch, because the app takes its server URLs from the system
 * properties that serve sets. stop clears them again. launch binds a LoopService the app can
 * reach, builds the activity and waits for the sound download to fail before handing back the
 * controller. engine returns the GameEngine the activity holds. settle waits for requests the app
 * sends on its own threads and then runs what they posted.
 */
package selvevik.app.selvevikBox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.valvilio.reward.sdk.RewardSdkTest;
import jp.obdeTia.AdController;
import jp.obdeTia.GameEngine;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	StubServer server;
	ServiceController<LoopService> service;

	@Before
	public void setUp() throws Exception {
		server = serve();
	}

	@After
	public void tearDown() {
		stop(server);
	}

	/**
	 * Starts the stand-in server with these handlers and points the app's servers at it. It has no
	 * sound data, so the update's first download fails (404) and launch sees the loader's error.
	 */
	public static StubServer serve(StubServer.Handler... handlers) throws java.io.IOException {
		// Handlers are added before start, so they are in place for the first request.
		StubServer server = new StubServer(StubServer.defaultData());
		for (StubServer.Handler h : handlers) server.add(h);
		System.setProperty("selvevik.serverUrl", server.start().url());
		System.setProperty("selvevik.dataServerUrl", server.url() + "none/");
		return server;
	}

	/**
	 * Clearing the properties keeps a later test from reaching a server that has stopped.
	 */
	public static void stop(StubServer server) {
		server.stop();
		System.clearProperty("selvevik.serverUrl");
		System.clearProperty("selvevik.dataServerUrl");
	}

	/** Launches AppActivity as Android would, with LoopService there to bind. */
	public static ActivityController<AppActivity> launch(ServiceController<LoopService>[] serviceOut) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, LoopService.class);
		// The service is created first and its binder registered, so the activity's bindService
		// connects to this very instance. serviceOut, when given, hands its controller back.
		ServiceController<LoopService> service = Robolectric.buildService(LoopService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, LoopService.class), service.get().onBind(intent));
		if (serviceOut != null) serviceOut[0] = service;
		// setup runs create, start and resume.
		ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
		// The loader's error dialog exists only after its download task finishes.
		RewardSdkTest.await(() -> c.get().soundDataLoader.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
		// on the first run its text asks for a connection and its one button ends the app
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("読み込みに失敗しました", shadowOf(error).getTitle().toString());
		assertEquals("アプリを終了する", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		return c;
	}

	public static GameEngine engine(ActivityController<AppActivity> c) {
		return c.get().globalApp;
	}

	/** Lets the requests on their own threads answer, then runs what they posted. */
	public static void settle(StubServer server, String path) throws InterruptedException {
		// Polls up to 50 times at 50 ms for the request to arrive, without failing if it never
		// does. It then waits 100 ms more for the answer before running the posted work.
		for (int i = 0; i < 50 && server.received(path).isEmpty(); i++) Thread.sleep(50);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchSetsUpEngineLayoutLoopServiceAndBookkeeping() throws Exception {
		// Java cannot create a generic array, so the raw array needs an unchecked cast.
		@SuppressWarnings("unchecked")
		ServiceController<LoopService>[] s = new ServiceController[1];
		// Clearing the tracker's record first leaves only this launch's hits to check.
		Tracker.sent.clear();
		ActivityController<AppActivity> c = launch(s);
		GameEngine g = engine(c);
		assertEquals(server.url(), g.debugFlags.serverUrl);
		assertTrue(g.gameLogic instanceof LoadListener);
		assertSame(g.debugFlags, ((LoadListener)g.gameLogic).debugFlags);
		assertTrue(g.adManager instanceof AdController);
		assertSame(g.glView, g.rootLayout.getChildAt(0));
		// The GL view is the first child of rootLayout, which is itself the first child of the
		// content view.
		assertSame(g.rootLayout, ((android.view.ViewGroup)c.get().findViewById(android.R.id.content)).getChildAt(0));
		// started, bound, and handed the play order (the same array, shared)
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertSame(s[0].get(), c.get().loopService);
		// playOrder is private, so it is read by reflection. assertSame shows the service holds
		// the same array as the game logic, not a copy.
		java.lang.reflect.Field order = LoopService.class.getDeclaredField("playOrder");
		order.setAccessible(true);
		assertSame(((LoadListener)g.gameLogic).playOrder, order.get(s[0].get()));
		// bookkeeping
		assertEquals(1, g.prefStore.getIntPref("checkL", "playCount", 0));
		assertEquals(1, g.prefStore.loadNumber("versionCode").intValue());
		String uuid = c.get().getSharedPreferences(g.packageName + ".id", 0).getString("id", null);
		assertNotNull(uuid);
		assertTrue(g.userId.length() > 0);
		assertTrue(Tracker.sent.toString(), Tracker.sent.toString().contains("os_35"));
		// Waiting for the ad request also gives the boot report time to be sent.
		settle(server, "adServerDataLoad.php");
		assertFalse(server.received("bootReport.php").isEmpty());
		assertEquals("[/adServerDataLoad.php?{local=e, appName=selvevikBox}]", server.received("adServerDataLoad.php").toString());

		// a second launch counts up and keeps the UUID
		c.pause().stop().destroy();
		// The first activity is destroyed before relaunching, so the second run reads the first
		// run's saved count and UUID.
		GameEngine g2 = engine(launch(null));
		assertEquals(2, g2.prefStore.getIntPref("checkL", "playCount", 0));
		assertEquals(uuid, RuntimeEnvironment.getApplication().getSharedPreferences(g2.packageName + ".id", 0).getString("id", null));
	}

	@Test
	public void backKeyAsksToExitNoResumesYesQuits() throws Exception {
		ActivityController<AppActivity> c = launch(null);
		GameEngine g = engine(c);
		// The back key is consumed and opens the exit dialog, with the game out of the foreground
		// while it asks.
		assertTrue(c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertFalse(g.isForeground);
		assertEquals("Do you want to close this game?", shadowOf(d).getMessage().toString());

		// The neutral button declines: the game returns to the foreground, the dialog reference is
		// cleared and the activity keeps running.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(g.isForeground);
		assertNull(g.exitDialog);
		assertFalse(c.get().isFinishing());

		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button finishes the activity.
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void backKeyWithOpenDialogOnlyRequestsItsDismissal() throws Exception {
		GameEngine g = engine(launch(null));
		// With a game dialog open, the back key only asks for that dialog's dismissal and opens no
		// exit dialog.
		g.gameLogic.dialogOpen = true;
		assertTrue(g.onBackKey(KeyEvent.KEYCODE_BACK, null));
		assertTrue(g.gameLogic.dismissRequested);
		assertNull(g.exitDialog);
	}

	@Test
	public void volumeKeysFollowMusicVolumeOnlyWhenSwitchedOn() throws Exception {
		ActivityController<AppActivity> c = launch(null);
		AppActivity a = c.get();
		AudioManager am = (AudioManager)a.getSystemService(android.content.Context.AUDIO_SERVICE);
		// The maxima give the scale ratio. With maxima of 15 for music and 7 for system, music
		// level 7 maps to 7 * 7 / 15 = 3 by integer division.
		int maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), maxSystem = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		am.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

		// off (the app's setting): the key goes on to the system, the volume is left alone
		assertFalse(a.useVolumeKeys);
		// onKeyDown returns false here as well as later, so the key always reaches the system too.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_SYSTEM));

		// on: the system stream takes the music's share of its own scale, and onPause puts back
		// the level saved at the start
		a.useVolumeKeys = true;
		// savedVolume is set by hand to the system level the test started with, which onPause puts
		// back.
		a.savedVolume = 2;
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
		assertEquals(7 * maxSystem / maxMusic, am.getStreamVolume(AudioManager.STREAM_SYSTEM));
		c.pause();
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_SYSTEM));
	}
}
