/*
 * Robolectric tests of MyPhoton room play between clients running in one process. open builds and
 * sets up a MyPhoton activity and gives it a listener that adds each event, prefixed with the
 * client's name, to the shared got list. pumpUntil alternates sleeps with main-looper idles, so
 * MyPhoton's timer callbacks run, until a condition holds. Each test ends by calling _destroy on
 * every client and waiting for isDestroy.
 */
package jp.selvevik.photonUtility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyPhotonTest {

	final List<String> got = new ArrayList<>();

	private MyPhoton open(String name, ComponentName caller) {
		ActivityController<MyPhoton> controller = Robolectric.buildActivity(MyPhoton.class);
		// The calling activity must be set before setup, because MyPhoton reacts to its caller
		// while starting.
		shadowOf(controller.get()).setCallingActivity(caller);
		MyPhoton photon = controller.setup().get();
		// Listner is an inner class, so it is created through the instance it will serve.
		photon.mListner = photon.new Listner() {
			public void didReceiveData(byte[] data) { got.add(name + " got " + new String(data)); }
			public void startGame() { got.add(name + " start"); }
			public void serverError(int error) { got.add(name + " error " + error); }
		};
		return photon;
	}

	// lets MyPhoton's Timer post run() to the main looper until the condition holds
	private static void pumpUntil(BooleanSupplier done, long ms) throws InterruptedException {
		// Fails with "timed out" once ms of wall-clock time have passed. The 50 ms sleep lets
		// other threads progress before each idle.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void twoClientsMeetExchangeDataAndLeave() throws Exception {
		// Only a has a caller, and starting it sends an intent back to that activity with
		// FLAG_ACTIVITY_SINGLE_TOP.
		MyPhoton a = open("a", new ComponentName("selvevik.app.selvevikBox", Activity.class.getName()));
		Intent relaunch = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		MyPhoton b = open("b", null);

		a.create("app", "1.0", "a", "meet", "a");
		assertEquals(MyPhoton.Connecting, a.getState());
		// Creating a room goes through Connecting, then WaitingInRoom with the creator as the only
		// peer.
		pumpUntil(() -> a.getState() == MyPhoton.WaitingInRoom, 5000);
		assertEquals(1, a.getConectedPeerNum());
		b.joinRandom();
		pumpUntil(() -> a.getState() == MyPhoton.Connected && b.getState() == MyPhoton.Connected, 5000);
		assertTrue(got.contains("a start") && got.contains("b start"));
		// The creator is player 1 and the joiner player 2.
		assertEquals(1, a.getMyNo());
		assertEquals(2, b.getMyNo());
		assertEquals(2, a.getPlayerID(2));
		assertEquals(2, b.getConectedPeerNum());

		a.sendReliableDataToOthers("hi".getBytes());
		b.sendUnreliableDataToOthers("yo".getBytes());
		pumpUntil(() -> got.contains("b got hi") && got.contains("a got yo"), 5000);
		// Exactly two start events and two data events: neither message came back to its sender or
		// arrived twice.
		assertEquals(4, got.size());

		b._destroy();
		pumpUntil(() -> b.isDestroy, 10000);
		assertEquals(MyPhoton.PhotonNonInstance, b.getState());
		assertTrue(b.isFinishing());
		// After b leaves, a counts only itself and keeps number 1.
		assertEquals(1, a.getConectedPeerNum());
		assertEquals(1, a.getMyNo());
		a._destroy();
		pumpUntil(() -> a.isDestroy, 10000);
	}

	@Test
	public void joinToAFullRoomIsAServerError() throws Exception {
		MyPhoton a = open("a", null), b = open("b", null), c = open("c", null);
		a.create("app", "1.0", "a", "trio", "a");
		// Creating a room under a name already in use puts b into a's room.
		b.create("app", "1.0", "b", "trio", "b");
		pumpUntil(() -> b.getConectedPeerNum() == 2, 5000);
		c.create("app", "1.0", "c", "trio", "c");
		pumpUntil(() -> got.contains("c error 32765"), 5000);
		// The room holds two, so c gets a server error and ends Disconnected with no peers, while
		// a still sees two.
		assertEquals(MyPhoton.Disconnected, c.getState());
		assertEquals(0, c.getConectedPeerNum());
		assertEquals(2, a.getConectedPeerNum());
		a._destroy();
		b._destroy();
		c._destroy();
		pumpUntil(() -> a.isDestroy && b.isDestroy && c.isDestroy, 10000);
	}
}
