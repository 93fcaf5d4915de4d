/*
 * Abstract base for a scene that the engine drives through abstract drawing, layout, state and
 * lifecycle methods, where the lifecycle callbacks carry a 2 suffix. This class holds the shared
 * state: running, paused, exited and ready flags, phase and frame counters, and name-keyed caches
 * of Drawables and Movies. Subclasses supply all behaviour. The two concrete methods forward to
 * onStart2 and, only while running is true, to resumeGame.
 */
package jp.obdeTia;

import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class GameScene {
	public abstract int collide(float[][] a, float[][] b, int offsetA, int offsetB);
	public abstract void setSize(int width, int height);
	public abstract void clear();
	public abstract boolean isFinished();
	public abstract void reset();

	public abstract void onStart2();
	public abstract void onStop2();
	public abstract void onResume2();
	public abstract void onPause2();
	public abstract void onDestroy2();

	public abstract void setTouchable(boolean touchable);
	public abstract void setVisible(boolean visible);
	public abstract void setLocked(boolean locked);
	public abstract void setPosition(int iA, float posX, float posY);
	public abstract void setSpeed(int iA, float speed);
	
	public abstract void applyMatrix(float[][] matrix, int iA, int iB);

	public abstract ViewGroup createView(int type);
	public abstract boolean isPaused();
	public abstract void resumeGame();
	public abstract void setFullscreen(boolean fullscreen);
	public abstract void release();
	public abstract void drawText(int Align, String text, int sourceW, int sourceH);
	public abstract void drawRect(int left, int top, int width, int height, boolean fill);
	public abstract void attach(GameEngine engineIn);

	public abstract void flush();
	/**
	 * Initialized to 2 and 0; no method in this class changes them.
	 */
	public int phase = 2;
	public int frame = 0;
	public HashMap<String, Drawable> drawableCache;
	public HashMap<String, Movie> movieCache;

	public abstract void update();
	public abstract void setMode(int mode);
	public abstract boolean isLoaded();
	public abstract boolean needsRedraw();
	public abstract boolean canSkip();
	abstract void checkState();
	abstract void refresh();
	abstract boolean isActive();
	abstract void tick();
	abstract void layout();
	abstract void preload();
	public abstract boolean hasMore();

	/**
	 * Every scene starts with empty caches and all three lifecycle flags false; ready is false
	 * through its field initializer.
	 */
	public GameScene() {
		running = false;
		paused = false;
		exited = false;
		drawableCache = new HashMap<String, Drawable>();
		movieCache = new HashMap<String, Movie>();
	}

	/**
	 * onCardClosed checks running: a closed card resumes the game only while this flag is true.
	 */
	public boolean running;
	public boolean paused;
	public boolean exited;
	public boolean ready = false;

	// The ranking screen opens over every banner.
	public void removeAll() { onStart2(); }
	// A card closed without an award lets the ads locked for it run again.
	public void onCardClosed() { if (running) resumeGame(); }
}
