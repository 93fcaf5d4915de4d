/*
 * Runs the app under Robolectric against a local stub HTTP server that each test gets fresh. setUp
 * starts the server and points the app's two server URL properties at it. Each test then calls
 * launch, which creates LoopService, registers its binder for the activity's bind and sets up
 * AppActivity. Tests act through click, which finds views by tag or text prefix, and through press
 * on the newest dialog. They then poll with waitFor until the service's fields, files, preferences
 * or dialogs show the result. tearDown undoes the server, the properties and the launched
 * service's ticker.
 */
package selvevik.app.selvevikBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.SoundDataHandler;
import stubs.server.StubServer;

/** The music box as the app joins it: track list, loop mode, alarm and the sound data update. */
@RunWith(RobolectricTestRunner.class)
public class MusicBoxTest {
	Application app = RuntimeEnvironment.getApplication();
	StubServer server;
	ServiceController<LoopService> loop;
	ActivityController<AppActivity> controller;
	AppActivity activity;

	@Before
	public void setUp() throws Exception {
		// Every media source reports a 10000 ms duration and no preparation delay, so shadowed
		// MediaPlayers can prepare and play without real audio files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		server = new StubServer(StubServer.defaultData()).add(new SoundDataHandler()).start();
		// The data URL is the server URL plus php/; tests that need other replies repoint only
		// this property (bare/, none/) before calling launch.
		System.setProperty("selvevik.serverUrl", server.url());
		System.setProperty("selvevik.dataServerUrl", server.url() + "php/");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("selvevik.serverUrl");
		System.clearProperty("selvevik.dataServerUrl");
		// loop is null when a test never reached launch, so the guard skips the service then.
		if (loop != null) loop.get().stopTicker();
	}

	/** Starts the app the way the host does: LoopService is created for its start and bind. */
	void launch() {
		Intent intent = new Intent(app, LoopService.class);
		// startCommand(0, 1) passes flags 0 and start ID 1, as a first start would.
		loop = Robolectric.buildService(LoopService.class, intent).create().startCommand(0, 1);
		// Without this registration Robolectric has no binder to hand to bindService; with it,
		// AppActivity's bind gets this same LoopService's onBind result.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, LoopService.class), loop.get().onBind(intent));
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		// Runs what setup and the bind posted to the main looper before any test looks at the
		// views.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Polls up to 1000 rounds, each sleeping 5 ms of real time and then advancing the main looper
	 * 33 ms. Background threads and posted or delayed main-thread tasks therefore both progress.
	 * After about 5 s of sleeps it gives up and the final assert fails the test.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The first view under root whose text starts with text, or the row of a track. */
	static View find(View root, Object key) {
		// A TextView matches when its tag equals key (an Integer such as a track number) or when
		// key is a String that its text starts with. The search is depth-first in child order, so
		// a prefix like "Stop" returns the first such view in that order.
		if (root instanceof TextView && (key.equals(root.getTag())
				|| key instanceof String && ((TextView) root).getText().toString().startsWith((String) key)))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), key);
				if (v != null) return v;
			}
		return null;
	}

	/**
	 * Searches the activity's whole window and fails the test, with the key as message, when
	 * nothing matches.
	 */
	View find(Object key) {
		View v = find(activity.getWindow().getDecorView(), key);
		assertNotNull(String.valueOf(key), v);
		return v;
	}

	void click(Object key) {
		find(key).performClick();
		// Idling runs what the click handler posted to the main thread before the caller checks
		// anything.
		ShadowLooper.idleMainLooper();
	}

	static void press(int button) {
		// Clicks a button (BUTTON_POSITIVE etc.) of the latest dialog Robolectric saw shown, so
		// the wanted dialog must be the newest one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aTappedTrackPlaysAndStopAndLoopModeReachTheService() throws Exception {
		launch();
		LoopService service = activity.loopService;
		// The service and the app's logic must share the very same playOrder array, not a copy.
		assertSame(((LoadListener) activity.globalApp.gameLogic).playOrder, field(service, "playOrder"));
		click(5);
		// Waits until playback runs and requestedIndex is back at -1, the value these tests treat
		// as no request pending.
		waitFor(() -> service.isPlaying && service.requestedIndex == -1);
		assertEquals(5, service.getCurrentIndex());
		click("In order");
		assertEquals(1, field(service, "loopMode"));
		click("Repeat one");
		assertEquals(2, field(service, "loopMode"));
		click("Stop");
		waitFor(() -> !service.isPlaying && service.pendingStop == 0);
		// A tap after Stop must start playing again, here at a different track.
		click(7);
		waitFor(() -> service.isPlaying && service.getCurrentIndex() == 7);
	}

	@Test
	public void aTapPlaysAfterStopPressedTwiceAndAfterTheAlarmsPause() throws Exception {
		launch();
		LoopService service = activity.loopService;
		click("Stop");
		waitFor(() -> service.pendingStop == 0); // the ticker took it and stopped
		// A second Stop while already stopped must not keep the next tap from playing.
		click("Stop");
		plays(service, 5);
		click("Stop");
		waitFor(() -> !service.isPlaying && service.pendingStop == 0);
		// AlarmService's handler is run directly with an empty intent; a tap afterwards must still
		// play.
		Robolectric.buildService(AlarmService.class).create().get().onHandleIntent(new Intent());
		plays(service, 7);
	}

	/** A tap on the track's row plays it, and it still plays some ticks later. */
	void plays(LoopService service, int track) throws Exception {
		click(track);
		waitFor(() -> service.requestedIndex == -1);
		// 100 ms of real time lets the service run on, so the checks below catch playback that
		// stopped by itself.
		Thread.sleep(100);
		assertTrue(service.isPlaying);
		assertEquals(track, service.getCurrentIndex());
	}

	/**
	 * getDeclaredField searches only the object's own class, not its superclasses, so the field
	 * must be declared directly there; setAccessible allows reading private fields.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void anAlarmIsSetRingsSnoozesAndIsSwitchedOff() throws Exception {
		// the framework's clock (android.text.format.Time) set to the wall clock
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		launch();
		// Track 3 is picked before the alarm is switched on, so the saved alarm sound is 3.
		click(3);
		click("Alarm OFF");
		find("Alarm ON");
		SharedPreferences prefs = app.getSharedPreferences("pref_alarmSetting", Context.MODE_PRIVATE);
		// The default 0 makes a missing key fail the check, just as the defaults of 1 further down
		// do.
		assertEquals(1, prefs.getInt("flag", 0));
		assertEquals(3, prefs.getInt("sound", 0));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		ring(alarms);
		press(AlertDialog.BUTTON_POSITIVE); // snooze
		assertEquals(1, prefs.getInt("isSnooze", 0));
		// The snoozed alarm must lie about 300 s ahead, within 2 s: a trigger at now + 300500 ms
		// gives 300.5 and passes.
		long inFive = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertEquals(300, inFive / 1000.0, 2);

		ring(alarms);
		press(AlertDialog.BUTTON_NEGATIVE); // off
		assertEquals(0, prefs.getInt("flag", 1));
		assertEquals(0, prefs.getInt("isAlarmPlaying", 1));
		// After a full stop and restart cycle the button must still read Alarm OFF.
		controller.pause().stop().restart().start().resume();
		find("Alarm OFF");
	}

	/** The alarm fires: AlarmService pauses the loop and opens AlarmActivity, which plays. */
	void ring(ShadowAlarmManager alarms) throws Exception {
		// The alarm must target a service. Firing it in the shadow only records the start, so the
		// test builds AlarmService from the saved intent and runs onHandleIntent itself.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(shadowOf(alarm.operation).isService());
		alarms.fireAlarm(alarm);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().get();
		service.onHandleIntent(intent);
		// pendingAction 1 with playback stopped shows the loop was paused by the alarm.
		waitFor(() -> LoopService.pendingAction == 1 && !activity.loopService.isPlaying);
		// AlarmActivity is built from the exact intent AlarmService started it with.
		Intent open = shadowOf(service).getNextStartedActivity();
		AlarmActivity alarmActivity = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
		assertTrue(alarmActivity.player.isPlaying());
		assertEquals(1, app.getSharedPreferences("pref_alarmSetting", Context.MODE_PRIVATE).getInt("isAlarmPlaying", 0));
	}

	@Test
	public void theUpdateDownloadsNewVersionsCommitsAndReloadsTheList() throws Exception {
		launch();
		LoadListener logic = (LoadListener) activity.globalApp.gameLogic;
		// The array is kept so that, after the update, assertSame can show it was refilled in
		// place.
		int[] order = logic.playOrder;
		// The download prompt appears asynchronously after launch, so the test waits for it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		press(AlertDialog.BUTTON_POSITIVE); // download
		// Track 16 first in the order signals the new list has been loaded.
		waitFor(() -> order[0] == 16);
		assertSame(order, logic.playOrder);
		assertEquals(3, logic.repeatTargets[16]);
		File dir = activity.getExternalFilesDir(null);
		assertTrue(new File(dir, "bgm_016.ogg").length() > 0);
		assertTrue(new File(dir, "list_name000.png").length() > 0);
		// The committed soundData_a.txt must have the same length as the temp file it was taken
		// from.
		assertEquals(new File(dir, "soundData_a_tmp.txt").length(), new File(dir, "soundData_a.txt").length());
		assertEquals(1, app.getSharedPreferences("soundVersion", Context.MODE_PRIVATE).getInt("16", 0));
		assertEquals(1 + 17 + 17 + 2, server.received("/soundBox/").size());
		// The progress dialog must be closed once the update has finished.
		assertFalse(activity.soundDataLoader.progressDialog.isShowing());
		// the list shows the new order
		assertSame(find(16), ((ViewGroup) find(0).getParent()).getChildAt(2));
	}

	@Test
	public void aFailedDownloadShowsTheErrorDialog() throws Exception {
		launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Stopping the server before the download is confirmed makes the download requests fail.
		server.stop();
		press(AlertDialog.BUTTON_POSITIVE);
		// A dialog newer than the confirm dialog means the failure was reported.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		// 100 ms more and another looper run, so a second error dialog would show up before
		// counting.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals(1, errors());
		// Only the one request made before the server stopped reached /soundBox/.
		assertEquals(1, server.received("/soundBox/").size());
	}

	@Test
	public void aListWithoutDownloadHostsShowsTheReadError() throws Exception {
		// Any path under /bare/ gets an empty text reply from this handler, so the list read there
		// has no download hosts.
		server.add((s, path, params, ex) -> path.startsWith("/bare/") ? StubServer.Reply.text("") : null);
		System.setProperty("selvevik.dataServerUrl", server.url() + "bare/");
		launch();
		waitFor(() -> errors() == 1);
		press(AlertDialog.BUTTON_POSITIVE); // on the first run it ends the app
		assertTrue(activity.isFinishing());
	}

	/**
	 * Counts every shown AlertDialog whose title equals the read-error title; other dialogs are
	 * skipped.
	 */
	static long errors() {
		return ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "読み込みに失敗しました".equals(shadowOf((AlertDialog) d).getTitle().toString())).count();
	}

	@Test
	public void aFailedListFetchAfterACommittedUpdateShowsTheErrorAndOkTheCommittedList() throws Exception {
		launch();
		LoadListener logic = (LoadListener) activity.globalApp.gameLogic;
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> logic.playOrder[0] == 16);
		// The first activity is destroyed and its ticker stopped before the second launch, which
		// builds a new LoopService.
		controller.pause().stop().destroy();
		loop.get().stopTicker();
		System.setProperty("selvevik.dataServerUrl", server.url() + "none/"); // 404
		launch();
		LoadListener relaunched = (LoadListener) activity.globalApp.gameLogic;
		// Right after relaunch the order still starts at 0, before the failed list fetch is
		// handled.
		assertEquals(0, relaunched.playOrder[0]);
		waitFor(() -> errors() == 1);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("インターネットに接続しているか\nご確認ください", shadowOf(error).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// On this run OK does not end the app, and the committed update, track 16 first with
		// repeat target 3, is what gets loaded.
		assertFalse(activity.isFinishing());
		assertEquals(16, relaunched.playOrder[0]);
		assertEquals(3, relaunched.repeatTargets[16]);
		assertSame(find(16), ((ViewGroup) find(0).getParent()).getChildAt(2));
	}
}
