/*
 * Drives the engine's renderer and touch path under Robolectric. setUp starts the local server and
 * launches the activity. Each test then feeds surface callbacks, MotionEvents, or direct
 * notifyButtons and dispatchTouch calls. It checks the layout transform, the queued touches and
 * the button and dialog state. Touches sent to glView wait in GameEngine.pendingTouches until the
 * next onDrawFrame, so every tap here is followed by a frame before anything is checked.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import selvevik.app.selvevikBox.AppActivityTest;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {
	/**
	 * Started in setUp before the activity launches, and stopped in tearDown after every test.
	 */
	StubServer server;
	GameEngine g;

	@Before
	public void setUp() throws Exception {
		server = AppActivityTest.serve();
		g = AppActivityTest.engine(AppActivityTest.launch(null));
		// Behind the identity checks: what a game that passes them would have.
		g.gameLogic.expectedPackage = g.packageName;
	}

	@After
	public void tearDown() {
		AppActivityTest.stop(server);
	}

	/**
	 * Builds an enabled TouchArea at (x, y) of size w by h in design units and links it into the
	 * engine's button list, where notifyButtons and the frame loop look for hits. pressState and
	 * buttonId start at -1, the value the assertions treat as untouched.
	 */
	private GameEngine.TouchArea button(float x, float y, float w, float h) {
		GameEngine.TouchArea b = new GameEngine.TouchArea();
		b.x = x; b.y = y; b.width = w; b.height = h;
		b.enabled = true;
		b.pressState = -1;
		b.buttonId = -1;
		GameEngine.addNode(b, g.buttonList);
		return b;
	}

	/**
	 * A single-pointer event at screen pixel (x, y), with down time, event time and meta state all
	 * 0.
	 */
	private static MotionEvent event(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void resizeLaysOutTheDesignAreaAndFramesRunTouchesAndDialogs() throws Exception {
		// Null GL and config arguments are enough here; only the 1080x1920 size matters for the
		// layout asserted below.
		g.renderer.onSurfaceCreated(null, null);
		g.renderer.onSurfaceChanged(null, 1080, 1920);
		Thread.sleep(200); // resize's package check runs on its own thread
		// 640x960 on 1080x1920: scale 1.6875, the vertical margin capped at 44 units
		assertEquals(1.6875f, g.viewTransform.scale, 0);
		// 1.6875 is 1080 / 640. scaleY is the design height plus the 44-unit margin above and
		// below: 960 + 2 * 44 = 1048.
		assertEquals(44, GameEngine.offsetY, 0);
		assertEquals(1048, GameEngine.scaleY, 0);
		// 1048 units * 1.6875 = 1768.5 px of the 1920, leaving 75.75 px on each side, kept as 75.
		assertEquals(75, g.viewTransform.viewportY);
		assertNotNull(g.viewTransform.numberText);

		// a tap on the screen reaches the button under it, in design units, on the next frame
		GameEngine.TouchArea b = button(90, 190, 20, 20);
		// With pressId 2, the hit processed by the frame below sets buttonId to 2.
		b.pressId = 2;
		// Inverts the layout for design point (100, 200). x = 100 * 1.6875 = 168.75, and y = (200
		// + 44) * 1.6875 + 75 = 486.75. That point lies inside the 90..110 by 190..210 button.
		g.glView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100 * 1.6875f, (200 + 44) * 1.6875f + 75));
		g.glView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100 * 1.6875f, (200 + 44) * 1.6875f + 75));
		// Dispatch only queues the touch, so the button is still untouched until a frame runs.
		assertEquals(-1, b.buttonId);
		g.renderer.onDrawFrame(null);
		// The frame drains the queue, so the hit, the press and the frame counter all change
		// together.
		assertTrue(GameEngine.pendingTouches.isEmpty());
		assertEquals(2, b.buttonId);
		assertTrue(b.pressed);
		assertEquals(1, g.frameCount);

		// a dialog is drawn and answered by the frames (drawing as a game behind the checks would)
		g.viewTransform.positionBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		g.viewTransform.texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		final boolean[] ok = {false};
		// The anonymous subclass records the positive answer in a one-element array, because an
		// inner class can only capture effectively final locals.
		SystemHelper.ChoiceDialog d = g.prefStore.showDialog(new SystemHelper.ChoiceDialog("t", "m", "OK", null, null) {
			@Override
			public void onPositive() { ok[0] = true; }
		});
		// Twenty frames open the dialog before its button positions, d.angles and d.speeds, are
		// read.
		for (int i = 0; i < 20; i++) g.renderer.onDrawFrame(null);
		// Aims 40 units right of and 20 below button 0's position, mapped to screen pixels the
		// same way as the first tap.
		float x = (d.angles[0] + 40) * 1.6875f, y = (d.speeds[0] + 20 + 44) * 1.6875f + 75;
		g.glView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		// One frame between down and up, so the press is handled before the release.
		g.renderer.onDrawFrame(null);
		g.glView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
		// Ten more frames process the release and close the dialog.
		for (int i = 0; i < 10; i++) g.renderer.onDrawFrame(null);
		assertTrue(ok[0]);
		assertFalse(g.prefStore.isDialogShowing());
		// Runs whatever the answer posted to the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonHitsAreInsideTheEdgesOfEnabledButtonsOnly() {
		GameEngine.TouchArea a = button(10, 10, 20, 20), off = button(10, 10, 20, 20), far = button(100, 100, 5, 5);
		off.enabled = false;
		a.pressId = 0;
		g.notifyButtons(0, 10, 20); // on the left edge: no hit
		assertEquals(-1, a.buttonId);
		// (11, 29) is inside the 10..30 square on both axes. With (10, 20) missing, the edges are
		// exclusive.
		g.notifyButtons(0, 11, 29);
		// buttonId takes notifyButtons' first argument, here 0.
		assertEquals(0, a.buttonId);
		assertEquals(0, a.pressState);
		assertTrue(a.pressed);
		// off shares a's rectangle but is disabled, and far lies elsewhere, so neither is hit.
		assertEquals(-1, off.buttonId);
		assertEquals(-1, far.buttonId);
		g.notifyButtons(1, 12, 12); // a move hits without pressing again
		assertEquals(1, a.buttonId);
	}

	@Test
	public void touchesAreQueuedInDesignUnitsBelowThePointerLimit() {
		// Scale 2, with the viewport 40 px from the left and no offsets. Screen (240, 100) then
		// maps to design ((240 - 40) / 2, 100 / 2) = (100, 50).
		g.viewTransform.scale = 2;
		g.viewTransform.viewportX = 40;
		g.viewTransform.viewportY = 0;
		GameEngine.offsetX = GameEngine.offsetY = 0;
		// pendingTouches is static, so it is cleared to drop touches left over from setup or other
		// tests.
		GameEngine.pendingTouches.clear();
		g.dispatchTouch(event(MotionEvent.ACTION_DOWN, 240, 100), 0, 0);
		GameEngine.TouchPoint p = GameEngine.pendingTouches.get(0).touchPoints.get(0);
		assertEquals(100, p.x, 0);
		assertEquals(50, p.y, 0);
		// With a pointer limit of 0, the second down is not queued, so the queue keeps its single
		// entry.
		g.debugFlags.pointerLimit = 0;
		g.dispatchTouch(event(MotionEvent.ACTION_DOWN, 240, 100), 0, 0);
		assertEquals(1, GameEngine.pendingTouches.size());
	}
}
