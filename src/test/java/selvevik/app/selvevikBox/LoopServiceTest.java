/*
 * Drives LoopService by hand instead of through its timer. setUp makes every media file last 10 s
 * and remembers each newly created MediaPlayer and its shadow. It also sets the service's tickRate
 * to 30 by reflection. play advances the main looper 33 ms for each call to the private onTick, so
 * media time and ticks move together. start sets the play order, repeat counts, loop mode and
 * requested index, and one onTick then starts playback. The tests read the current index, the
 * looping flag and the left volume.
 */
package selvevik.app.selvevikBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** LoopService's rules over its own onTick, 30 ticks a second, with 10-second tracks. */
@RunWith(RobolectricTestRunner.class)
public class LoopServiceTest {
	LoopService service;
	MediaPlayer player;
	ShadowMediaPlayer shadow;
	int ticks;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// A new player is created for each track started, so ticks restarts at zero with every
		// track.
		ShadowMediaPlayer.setCreateListener((p, s) -> { player = p; shadow = s; ticks = 0; });
		service = Robolectric.setupService(LoopService.class);
		field("tickRate").setFloat(service, 30f);
	}

	@After
	public void tearDown() {
		service.stopTicker();
	}

	Field field(String name) throws Exception {
		Field f = LoopService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Every argument is taken to be an int parameter. invoke unboxes the Integer arguments.
	 */
	void call(String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, int.class);
		Method m = LoopService.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(service, args);
	}

	/** Plays ms of media time, one tick every 33 ms. */
	void play(int ms) throws Exception {
		// Rounds up to whole ticks: 14500 ms is 440 ticks, or 14520 ms of media time.
		for (int t = 0; t < ms; t += 33) {
			ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
			call("onTick");
			ticks++;
		}
	}

	void start(int[] order, int[] repeats, int mode, int track) throws Exception {
		service.setPlayOrder(order);
		service.setRepeatTargets(repeats);
		service.setLoopMode(mode);
		service.requestedIndex = track;
		call("onTick");
	}

	@Test
	public void tracksLoopTheirCountFadeOnTheLastPassThenGoOnInOrder() throws Exception {
		start(new int[] {0, 1, 2}, new int[] {2, 1, 1}, 0, 0);
		play(14500);
		// first pass counted at its half, second pass started: still looping, at full volume
		assertTrue(player.isLooping());
		assertEquals(1, service.getApplicationContext()
				.getSharedPreferences("pref_soundPlayingLoopData", Context.MODE_PRIVATE).getInt("0", 0));
		play(1000);
		// the second half-pass reached the count: the last pass no longer loops
		assertFalse(player.isLooping());
		// Before the fade window the fade tick leaves the volume at 1.
		call("onFadeTick");
		assertEquals(1f, shadow.getLeftVolume(), 0.001f);

		// the fade window is 120 ticks' worth of the elapsed ticks: at 95% after n ticks the
		// volume is (1 - 0.95) * n / 120
		play(3800);
		float progress = player.getCurrentPosition() / 10000f;
		call("onFadeTick");
		assertEquals((1 - progress) * (ticks + 1) / 120, shadow.getLeftVolume(), 0.01f);
		assertTrue(shadow.getLeftVolume() < 0.5f);

		// Once the last pass ends, the next track in the order starts and loops again for its own
		// count.
		play(1000);
		assertEquals(1, service.getCurrentIndex());
		assertTrue(player.isLooping());
	}

	@Test
	public void aOneTrackOrderStartsTheTrackAgainAtFullVolume() throws Exception {
		// With one track, the end of its count starts the same index on a new player at full
		// volume.
		start(new int[] {0}, new int[] {1}, 0, 0);
		play(10500);
		assertEquals(0, service.getCurrentIndex());
		assertTrue(player.isLooping());
		assertEquals(1f, shadow.getLeftVolume(), 0.001f);
	}

	@Test
	public void nextAndPreviousWrapAroundThePlayOrder() throws Exception {
		// Starting at index 1, one track's length moves playback to index 2. skipTrack with 0 then
		// moves back one, to 1.
		start(new int[] {2, 0, 1}, new int[] {1, 1, 1}, 0, 1);
		play(10500);
		assertEquals(2, service.getCurrentIndex());
		call("skipTrack", 0);
		assertEquals(1, service.getCurrentIndex());
	}

	@Test
	public void repeatOneKeepsLoopingTheSameTrack() throws Exception {
		start(new int[] {0, 1, 2}, new int[] {1, 1, 1}, 1, 0);
		// Loop mode 1 stays on index 0 through two and a half track lengths.
		play(25500);
		assertEquals(0, service.getCurrentIndex());
		assertTrue(player.isLooping());
	}

	@Test
	public void shufflePlaysEveryTrackOnceBeforeRepeating() throws Exception {
		// Playback starts on track 0, so the next two tracks in loop mode 2 must be 1 and 2 in
		// some order.
		start(new int[] {0, 1, 2}, new int[] {1, 1, 1}, 2, 0);
		boolean[] seen = new boolean[3];
		seen[0] = true;
		for (int i = 0; i < 2; i++) {
			play(10500);
			int track = service.getCurrentIndex();
			assertFalse("played twice: " + track, seen[track]);
			seen[track] = true;
		}
	}
}
