/*
 * Tests the engine's in-game choice dialogs, drawn and answered through frames and taps, along
 * with its loading and text dialogs built on platform dialogs. surface() lays out a 1080x1920
 * screen. tap() turns design coordinates into screen pixels and runs frames so that the queued
 * touch is handled and the dialog can finish closing. field() reads private fields, and
 * SoundManagerTest uses it to reach the SoundPool.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import selvevik.app.selvevikBox.AppActivityTest;
import selvevik.app.selvevikBox.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageScreenTest {
	StubServer server;
	GameEngine g;

	@Before
	public void setUp() throws Exception {
		server = AppActivityTest.serve();
		g = AppActivityTest.engine(AppActivityTest.launch(null));
	}

	@After
	public void tearDown() {
		AppActivityTest.stop(server);
	}

	/** A 1080x1920 surface, behind the identity checks: what initBuffers would allocate for a game that passes them. */
	static void surface(GameEngine g) throws InterruptedException {
		g.gameLogic.expectedPackage = g.packageName;
		g.renderer.onSurfaceCreated(null, null);
		g.renderer.onSurfaceChanged(null, 1080, 1920);
		Thread.sleep(200); // resize's package check runs on its own thread
		// 8-float direct buffers in native order, allocated after the surface callbacks.
		g.viewTransform.positionBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		g.viewTransform.texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** A tap at design coordinates (x, y), a frame between press and release. */
	static void tap(GameEngine g, float x, float y) {
		// Inverts the 1080x1920 layout: scale 1.6875, a 44-unit top margin and a 75 px viewport
		// top. For example, design (0, 0) becomes screen (0, 149.25).
		float sx = x * 1.6875f, sy = (y + 44) * 1.6875f + 75;
		g.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sx, sy, 0));
		// One frame between down and up, so the press is handled before the release.
		g.renderer.onDrawFrame(null);
		g.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, sx, sy, 0));
		// Ten frames process the release and let the dialog close.
		frames(g, 10);
	}

	static void frames(GameEngine g, int n) {
		for (int i = 0; i < n; i++) g.renderer.onDrawFrame(null);
	}

	@Test
	public void dialogsQueueAreDrawnNewestFirstAndAnsweredByTapsWithTheClickSound() throws Exception {
		surface(g);
		// The click effect is loaded under id 3 and made the game logic's click sound, so that
		// button taps play it.
		g.soundPlayer.loadSe("click", 3);
		g.gameLogic.clickSoundId = 3;
		final int[] answer = {0};
		// The network error is shown first, so the choice dialog that follows is queued behind it.
		g.prefStore.showNetworkError();
		SystemHelper.ChoiceDialog ask = g.prefStore.showDialog(new SystemHelper.ChoiceDialog("Retry?", null, "YES", "NO", null) {
			@Override
			public void onPositive() { answer[0] = 1; }
			@Override
			public void onNegative() { answer[0] = 2; }
		});
		assertTrue(ask.closed); // queued behind the network error
		frames(g, 20);
		// After 20 frames, the head of the queue is the network error with its fixed message.
		assertEquals("error", g.prefStore.dialogQueue.head.title);
		assertEquals("Could not connect to the Network", g.prefStore.dialogQueue.head.message);
		// NO, button 1, lies to the right of YES, button 0.
		assertTrue(ask.angles[1] > ask.angles[0]);

		tap(g, ask.angles[1] + 40, ask.speeds[1] + 20); // NO
		assertEquals(2, answer[0]);
		// soundPool is private, so field() reads it for the shadow to confirm that R.raw.click
		// played.
		SoundPool pool = (SoundPool)field(g.soundPlayer, "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
		// The network error remains as the only queued dialog.
		assertEquals(1, GameEngine.countNodes(g.prefStore.dialogQueue));

		// then the network error, with its one button in the middle
		frames(g, 20);
		SystemHelper.ChoiceDialog error = g.prefStore.dialogQueue.head;
		// Tapping the error's single button closes it, and the choice's answer stays 2.
		tap(g, error.angles[0] + 40, error.speeds[0] + 20);
		assertFalse(g.prefStore.isDialogShowing());
		assertEquals(2, answer[0]);
	}

	@Test
	public void aTapOnAnItemsRowAnswersThatItem() throws Exception {
		surface(g);
		// The three-line title takes three rows; the item is added after showDialog but before the
		// frames that draw it.
		SystemHelper.ChoiceDialog pick = g.prefStore.showDialog(new SystemHelper.ChoiceDialog("Pick\none\nof these", null, "OK", null, null) {});
		SystemHelper.ChoiceDialog.DialogItem item = new SystemHelper.ChoiceDialog.DialogItem("Item") {};
		GameEngine.addNode(item, pick.items);
		frames(g, 20);
		// the item's row comes after the three title rows: 30 below the middle of the text area
		int[][] r = g.prefStore.spriteRects;
		// Height of the text area: half of sprite 11's height, four 20-unit rows, and half of
		// sprite 17's height.
		float height = r[11][3] / 2 + 4 * 20 + r[17][3] / 2;
		// Horizontally the middle. Vertically, the dialog's y less mode and half the height,
		// shifted by offsetY and then 30 down into the item's row.
		tap(g, GameEngine.minScale / 2, pick.speeds[0] - pick.mode - height / 2 + pick.offsetY + 30);
		assertTrue(item.done);
	}

	@Test
	public void loadingDialogShowsWhileAnyLoadIsPending() {
		// Each showLoading returns its own id, and the dialog stays up while any id is not yet
		// hidden.
		int first = g.prefStore.showLoading();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog d = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		int second = g.prefStore.showLoading();
		g.prefStore.hideLoading(first);
		g.prefStore.hideLoading(first); // an id already stopped changes nothing
		assertTrue(d.isShowing());
		// Hiding the last open id dismisses the dialog.
		g.prefStore.hideLoading(second);
		assertFalse(d.isShowing());
	}

	@Test
	public void textDialogAgreedOnceIsNotShownAgain() {
		g.prefStore.showTextDialog("Terms", "terms", true, new ByteArrayInputStream("line 1\nline 2".getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Terms", shadowOf(d).getTitle().toString());
		// Agreeing stores 1 under alertAgreement / terms.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, g.prefStore.getIntPref("alertAgreement", "terms", 0));

		g.prefStore.showTextDialog("Terms", "terms", true, new ByteArrayInputStream("x".getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
		// No new dialog appears; the latest is still the first one.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * getDeclaredField searches only the object's own class, not its superclasses, so name must be
	 * declared there.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
