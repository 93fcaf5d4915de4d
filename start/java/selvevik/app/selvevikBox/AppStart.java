package selvevik.app.selvevikBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import jp.obdeTia.GameEngine;
import stubs.server.GameServerHandler;
import stubs.server.RewardHostHandler;
import stubs.server.SoundDataHandler;
import stubs.server.StubServer;

/**
 * The start: launches AppActivity against the stand-in server on 127.0.0.1, runs the app's
 * renderer (a new surface, a 1080x1920 screen, some frames), prints what the app did and saves a
 * screenshot of its window to target/start.png.
 *
 * mvn -o -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(StubServer.defaultData())
				.add(new GameServerHandler()).add(new SoundDataHandler()).add(new RewardHostHandler()).start();
		System.setProperty("selvevik.serverUrl", server.url());
		System.setProperty("selvevik.dataServerUrl", server.url());
		try {
			// The host's media player: every track plays 10 seconds.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
			// The host's part: Android creates LoopService for the activity's start and bind.
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, LoopService.class);
			ServiceController<LoopService> service = Robolectric.buildService(LoopService.class, intent).create();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, LoopService.class), service.get().onBind(intent));
			ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
			AppActivity activity = controller.get();
			if (shadowOf(app).getNextStartedService() != null) service.startCommand(0, 1);
			GameEngine game = activity.globalApp;
			settle();

			// The sound data update: YES on its dialog, the downloads, the list reloaded.
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("sound data: " + (confirm == null ? "no update" : shadowOf(confirm).getTitle()));
			if (confirm != null) {
				confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				for (int i = 0; i < 1000 && activity.helper.progressDialog.isShowing(); i++) {
					Thread.sleep(5);
					shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(33));
				}
			}
			System.out.println("sound data files: " + activity.getExternalFilesDir(null).list().length
					+ ", server received: " + server.received("/soundBox/").size() + " requests");

			game.renderer.onSurfaceCreated(null, null);
			game.renderer.onSurfaceChanged(null, 1080, 1920);
			for (int i = 0; i < 5; i++) game.renderer.onDrawFrame(null);
			settle();

			LoadListener logic = (LoadListener)game.gameLogic;
			Context ctx = activity.getApplicationContext();
			System.out.println("== selvevikBox start ==");
			System.out.println("config: design " + game.debugFlags.designWidth + "x" + game.debugFlags.designHeight
					+ ", server " + game.debugFlags.serverUrl + ", data server " + game.debugFlags.dataServerUrl
					+ ", " + (game.isPortrait ? "portrait" : "landscape"));
			System.out.println("LoopService bound: " + (activity.loopService != null) + ", play order "
					+ java.util.Arrays.toString(logic.playOrder) + ", repeats " + java.util.Arrays.toString(logic.repeatTargets));
			System.out.println("launch count: " + game.prefStore.getIntPref("checkL", "playCount", 0)
					+ ", version code: " + game.prefStore.loadNumber("versionCode"));
			System.out.println("UUID: " + ctx.getSharedPreferences(game.packageName + ".id", 0).getString("id", null)
					+ ", boot month " + ctx.getSharedPreferences(game.packageName + ".id", 0).getInt("BootM", -1));
			System.out.println("screen: scale " + game.viewTransform.scale + ", viewport " + game.viewTransform.viewportX
					+ "," + game.viewTransform.viewportY + ", frames " + game.frameCount);
			serverJobs(activity, game, server);
			System.out.println("analytics events: " + Tracker.sent);
			System.out.println("server received: " + server.received(""));

			// The track list, and a track chosen from it.
			ViewGroup list = (ViewGroup)activity.findViewById(android.R.id.content).getRootView().findViewWithTag(logic.playOrder[0]).getParent();
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < list.getChildCount(); i++)
				if (list.getChildAt(i) instanceof TextView) rows.append(((TextView)list.getChildAt(i)).getText()).append(" | ");
			System.out.println("track list: " + rows);
			list.findViewWithTag(logic.playOrder[1]).performClick();
			settle();
			System.out.println("chose BGM " + (logic.playOrder[1] + 1) + ": LoopService playing "
					+ activity.loopService.isPlaying + ", track " + activity.loopService.getCurrentIndex());

			// The loop mode, from the list's mode button: the track plays on (LoopService's own ticker) until
			// it has ended its count of passes, and what follows depends on the mode.
			LoopService loop = activity.loopService;
			Button mode = (Button)((ViewGroup)list.getChildAt(0)).getChildAt(1);
			for (int m = 0; m < 3; m++) {
				if (m > 0) mode.performClick();
				int track = loop.getCurrentIndex(), passes = loop.getElapsedTicks();
				for (int i = 0; i < 3000 && loop.getCurrentIndex() == track && loop.getElapsedTicks() < passes + logic.repeatTargets[track]; i++) {
					Thread.sleep(5);
					shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(33));
				}
				System.out.println("loop mode " + mode.getText() + ": BGM " + (track + 1) + " ended, BGM " + (loop.getCurrentIndex() + 1) + " plays next");
			}

			// The alarm, from the list's alarm row: time chosen and switched on, then it rings (the
			// PendingIntent starts AlarmService), is snoozed, rings again and is switched off.
			// The host's clock (android.text.format.Time, which the alarm reads) set to the wall clock.
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			ViewGroup alarmRow = (ViewGroup)list.getChildAt(1);
			alarmRow.getChildAt(0).performClick();
			TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
			picker.updateTime(7, 0);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			alarmRow.getChildAt(1).performClick();
			ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
			System.out.println("alarm: " + texts(alarmRow) + String.format("scheduled for %tF %<tR", alarms.peekNextScheduledAlarm().triggerAtTime));
			ring(alarms, loop).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
			long next = alarms.peekNextScheduledAlarm().triggerAtTime;
			System.out.println(String.format("alarm snoozed: rings again at %tT, in %.1f min", next, (next - System.currentTimeMillis()) / 60000.0));
			ring(alarms, loop).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			settle();
			controller.pause().stop().restart().start().resume(); // the app comes back over the closed alarm
			settle();
			System.out.println("alarm switched off: the app shows " + texts(alarmRow) + "scheduled alarms " + alarms.getScheduledAlarms().size());

			// Jobs 9-12, called as the game logic would call them; the GL drawing (in-game dialogs
			// included) stays behind the identity checks, so no frame draws here.
			int slot = game.viewTransform.findEntry("selvevikBox", null);
			System.out.println("text: custom font " + game.viewTransform.hasCustomFont + ", digit strip "
					+ game.viewTransform.numberText.getWidth2() + "x" + game.viewTransform.numberText.getHeight2()
					+ ", \"selvevikBox\" cached in slot " + slot + " as "
					+ game.viewTransform.cachedTexts[slot].getWidth2() + "x" + game.viewTransform.cachedTexts[slot].getHeight2());
			game.soundPlayer.loadSe("click", 1);
			game.soundPlayer.loadMusic("music", 2);
			game.soundPlayer.play(1);
			game.soundPlayer.play(2);
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			System.out.println("sound: click effect and music key started, music at " + game.soundPlayer.getProgress(2)
					+ " of its length after 1 s");
			int loading = game.prefStore.showLoading();
			shadowOf(Looper.getMainLooper()).idle();
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			System.out.print("dialogs: loading shown " + d.isShowing());
			game.prefStore.hideLoading(loading);
			System.out.print(", hidden " + !d.isShowing());
			game.prefStore.showTextDialog("Terms", "terms", true, new ByteArrayInputStream("Play nicely.".getBytes()));
			shadowOf(Looper.getMainLooper()).idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("; text dialog \"Terms\" agreed: " + game.prefStore.getIntPref("alertAgreement", "terms", 0));
			game.prefStore.saveInt("hiScore", 123456789);
			game.prefStore.saveString("userName", "プレイヤー");
			System.out.println("saved data: hiScore " + game.prefStore.loadNumber("hiScore") + ", userName "
					+ game.prefStore.loadString("userName") + ", hmac " + game.prefStore.hmacSha256("selvevikBox", "key"));

			// The back key: the exit dialog pauses sound and ads; NO resumes them.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			settle();
			AlertDialog exit = (AlertDialog)ShadowDialog.getLatestDialog();
			System.out.print("back key: \"" + shadowOf(exit).getMessage() + "\" shown " + exit.isShowing()
					+ ", foreground " + game.isForeground + ", music playing " + (game.soundPlayer.getProgress(2) > 0));
			exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			settle();
			System.out.println("; " + exit.getButton(DialogInterface.BUTTON_NEUTRAL).getText() + ": dialog shown " + exit.isShowing()
					+ ", foreground " + game.isForeground + ", music playing " + (game.soundPlayer.getProgress(2) > 0) + ", still running " + !activity.isFinishing());

			View decor = activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			File png = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(png);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
		} finally {
			server.stop();
		}
	}

	/** Jobs 13-18 against the game server stand-in; the calls a game's logic makes are tries. */
	private static void serverJobs(AppActivity activity, GameEngine game, StubServer server) throws Exception {
		jp.obdeTia.AdController ads = (jp.obdeTia.AdController)game.adManager;
		ads.drawRect(0, 1, 1, 50, false);
		for (int i = 0; i < 12; i++) { ads.flush(); settle(); }
		ViewGroup banner = (ViewGroup)ads.createView(0).getChildAt(0);
		System.out.println("ads: config loaded " + ads.opEnded + ", banner 0 shows " + banner.getChildAt(0).getClass().getSimpleName()
				+ " (self ad), break reports " + server.received("bannerBreakDataSet").size());
		game.prefStore.showNewView();
		settle();
		game.prefStore.showNewView();
		settle();
		System.out.println("title banner: " + texts(game.rootLayout));
		game.debugFlags.cardCount = 1; // a game with one ranked mode and its card
		game.debugFlags.cardNames = new String[][] {{"card"}, {"card"}};
		(game.touchHandler = new jp.obdeTia.RankingView(game.debugFlags)).attach(game);
		game.touchHandler.scores[0] = 300;
		game.touchHandler.showRanking(0, true, false);
		game.touchHandler.queueRank(1, 3, 300, 0, false);
		game.touchHandler.update();
		settle();
		System.out.println("ranking: sent " + server.received("ranking2.php") + ", rank card tier " + game.touchHandler.cardRanks[0]);
		game.gameLogic.fetchServerData();
		settle();
		System.out.println("news saved: " + java.util.Arrays.toString(new File(activity.getFilesDir(), "saveData_system/twitterMessageData").list()));
		game.prefStore.shareTweet();
		System.out.println("share: " + shadowOf(activity).getNextStartedActivity() + ", UUID digits " + game.lastStoreId);
	}

	/** The alarm rings: its PendingIntent starts AlarmService, which pauses the loop and opens AlarmActivity. */
	private static AlertDialog ring(ShadowAlarmManager alarms, LoopService loop) throws Exception {
		ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
		boolean playing = loop.isPlaying;
		alarms.fireAlarm(scheduled);
		Intent fired = shadowOf(scheduled.operation).getSavedIntent();
		AlarmService service = Robolectric.buildService(AlarmService.class, fired).create().get();
		service.onHandleIntent(fired);
		settle();
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, shadowOf(service).getNextStartedActivity()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("alarm rings (" + fired.getComponent().getShortClassName() + "): LoopService playing " + playing + " -> " + loop.isPlaying
				+ ", AlarmActivity shows \"" + shadowOf(dialog).getTitle() + "\" [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
				+ " | " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "], sound playing " + alarm.player.isPlaying());
		return dialog;
	}

	private static String texts(View v) {
		if (v instanceof android.widget.TextView) return ((android.widget.TextView)v).getText() + " | ";
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) s.append(texts(((ViewGroup)v).getChildAt(i)));
		return s.toString();
	}

	/** Lets the requests on their own threads answer, then runs what they posted. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
