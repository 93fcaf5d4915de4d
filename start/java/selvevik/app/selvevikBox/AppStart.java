package selvevik.app.selvevikBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.obdeTia.GameEngine;
import stubs.server.GameServerHandler;
import stubs.server.RewardHostHandler;
import stubs.server.SoundDataHandler;
import stubs.server.StubServer;

/**
 * The start, the host's part only: the stand-in server on 127.0.0.1 with the app's two server
 * settings pointed at it, LoopService created for the activity's start and bind, AppActivity
 * launched, the app's renderer given its surface and some frames, one line that the app is up and
 * a screenshot of its window in target/start.png.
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
			// Android creates LoopService for the activity's start and bind.
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, LoopService.class);
			ServiceController<LoopService> service = Robolectric.buildService(LoopService.class, intent).create();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, LoopService.class), service.get().onBind(intent));
			AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
			if (shadowOf(app).getNextStartedService() != null) service.startCommand(0, 1);
			settle();

			// GLSurfaceView gets no surface here: the renderer is given one and some frames.
			GameEngine game = activity.globalApp;
			game.renderer.onSurfaceCreated(null, null);
			game.renderer.onSurfaceChanged(null, 1080, 1920);
			for (int i = 0; i < 5; i++) game.renderer.onDrawFrame(null);
			settle();

			LoadListener logic = (LoadListener)game.gameLogic;
			View decor = activity.getWindow().getDecorView();
			ViewGroup list = (ViewGroup)decor.findViewWithTag(logic.playOrder[0]).getParent();
			System.out.println("selvevikBox is up: track list of " + (list.getChildCount() - 2)
					+ " rows shown, LoopService bound " + (activity.loopService != null));

			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			File png = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(png);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + png.getAbsolutePath());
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
