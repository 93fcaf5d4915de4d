package jp.obdeTia;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view's renderer: on a new surface it reloads the textures, on a resize it lays out the
 * design area, and each frame it hands the queued touches on and runs the per-frame parts.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	GameEngine game;
	private boolean sized = false;

	public void attach(GameEngine game) {
		this.game = game;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context holds none of the old textures.
		TextRenderer.lastBoundTextures[0] = TextRenderer.lastBoundTextures[1] = -1;
		for (GlTexture t : game.gameLogic.textures()) t.reload(game.activity);
		if (!game.started) {
			game.rankingView.reloadAll();
			game.started = true;
		} else {
			game.rankingView.rebuildTextures();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		game.viewTransform.resize(width, height);
		if (!sized) game.viewTransform.setDigitCount(game.viewTransform.fontSize);
		else game.viewTransform.rebuildNumberText();
		sized = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		game.viewTransform.clearScreen();
		ArrayList<GameEngine.TouchEventData> touches;
		// dispatchTouch adds on the UI thread.
		synchronized (GameEngine.pendingTouches) {
			touches = new ArrayList<GameEngine.TouchEventData>(GameEngine.pendingTouches);
			GameEngine.pendingTouches.clear();
		}
		for (GameEngine.TouchEventData t : touches) game.handleTouchEvent(t);

		game.gameLogic.onDrawFrame();
		game.rankingView.update();
		game.rankingView.draw();
		if (game.gameLogic.rankingOpen) game.rankingView.drawRanking();
		game.overlayMenu.update();
		// Banner views are made and removed about once a second.
		if (game.frameCount % 60 == 0) game.adManager.flush();
		game.frameCount++;
	}
}
