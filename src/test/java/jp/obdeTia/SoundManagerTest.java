package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import selvevik.app.selvevikBox.AppActivity;
import selvevik.app.selvevikBox.AppActivityTest;
import selvevik.app.selvevikBox.R;
import stubs.server.StubServer;

/** Sound effects (SoundPool) and music keys (MediaPlayer) as a game loads and plays them. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
	StubServer server;
	ActivityController<AppActivity> c;
	SoundManager s;

	@Before
	public void setUp() throws Exception {
		server = AppActivityTest.serve();
		// volumes saved by an earlier run, in percent: music 80, effects 50
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_sound", 0).edit()
				.putInt("volume0", 80).putInt("volume1", 50).commit();
		// the host's media decoder: raw/music lasts 4 s
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("android.resource://selvevik.app.selvevikBox/raw/music")), new ShadowMediaPlayer.MediaInfo(4000, 0));
		c = AppActivityTest.launch(null);
		s = AppActivityTest.engine(c).soundPlayer;
	}

	@After
	public void tearDown() {
		AppActivityTest.stop(server);
	}

	private ShadowSoundPool pool() throws Exception {
		return shadowOf((SoundPool)MessageScreenTest.field(s, "soundPool"));
	}

	@Test
	public void soundsPlayAtTheSavedVolumesPauseWithTheAppAndResumeOnFocus() throws Exception {
		s.loadSe("click", 1);
		s.loadMusic("music", 2);
		s.play(1);
		s.play(2);
		ShadowSoundPool.Playback p = pool().getResourcePlaybacks(R.raw.click).get(0);
		assertEquals(0.5f, p.leftVolume, 1e-6);
		assertEquals(0, p.loop);
		MediaPlayer music = s.players.get(2);
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());
		assertEquals(0.8f, shadowOf(music).getLeftVolume(), 1e-6);

		// to the background: the music pauses, the effects stop
		c.pause();
		assertFalse(music.isPlaying());
		assertTrue(s.streamIds.isEmpty());
		// back, with the window focused again: the music goes on
		c.resume().windowFocusChanged(true);
		assertTrue(music.isPlaying());

		s.stop(2);
		assertFalse(music.isPlaying());
		assertFalse(s.playingPlayers.contains(music));
		s.play(2); // a stopped key plays again from the start
		assertTrue(music.isPlaying());

		// a key that does not loop ends, and stays ended through a pause and resume
		s.loadMusic("music", 3, false);
		s.play(3);
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		c.pause();
		c.resume().windowFocusChanged(true);
		assertFalse(s.players.get(3).isPlaying());
	}

	@Test
	public void volumesProgressAndReloadsFollowTheirKeys() throws Exception {
		s.loadMusic("music", 2);
		s.loadSe("no such sound", 5);
		assertNull(s.soundIds.get(5));
		s.play(5); // nothing loaded under the key: nothing plays
		s.setVolume(50, 2);
		assertEquals(0.4f, shadowOf(s.players.get(2)).getLeftVolume(), 1e-6);

		assertEquals(0, s.getProgress(2), 0); // stopped
		s.play(2);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(0.25f, s.getProgress(2), 1e-3);

		// loading a key again stops and releases its old player
		MediaPlayer old = s.players.get(2);
		s.loadMusic("music", 2);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
		assertFalse(s.playingPlayers.contains(old));

		s.release(); // every loaded player, playing or not
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(s.players.get(2)).getState());
	}
}
