package selvevik.app.selvevikBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import jp.obdeTia.GameEngine;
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
		StubServer server = new StubServer(StubServer.defaultData());
		for (String h : new String[] {"GameServerHandler", "SoundDataHandler", "RewardHostHandler"}) {
			try {
				server.add((StubServer.Handler)Class.forName("stubs.server." + h).getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException e) {
				// that server's paths are not served yet
			}
		}
		server.start();
		System.setProperty("selvevik.serverUrl", server.url());
		System.setProperty("selvevik.dataServerUrl", server.url());
		try {
			// The host's part: Android creates LoopService for the activity's start and bind.
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, LoopService.class);
			ServiceController<LoopService> service = Robolectric.buildService(LoopService.class, intent).create();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, LoopService.class), service.get().onBind(intent));
			AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
			if (shadowOf(app).getNextStartedService() != null) service.startCommand(0, 1);
			GameEngine game = activity.globalApp;
			settle();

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
			System.out.println("analytics events: " + Tracker.sent);
			System.out.println("server received: " + server.received);

			// Jobs 9-12, called as the game logic would call them; the GL drawing (in-game dialogs
			// included) stays behind the identity checks, so no frame draws here.
			System.out.println("text: custom font " + game.viewTransform.hasCustomFont + ", digit strip "
					+ game.viewTransform.numberText.getWidth2() + "x" + game.viewTransform.numberText.getHeight2()
					+ ", \"selvevikBox\" cached in slot " + game.viewTransform.findEntry("selvevikBox", null) + " as "
					+ game.viewTransform.cachedTexts[0].getWidth2() + "x" + game.viewTransform.cachedTexts[0].getHeight2());
			// the host's media decoder: raw/music lasts 4 s
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse("android.resource://" + game.packageName
					+ "/raw/music")), new ShadowMediaPlayer.MediaInfo(4000, 0));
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

	/** Lets the requests on their own threads answer, then runs what they posted. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
