/*
 * Plays background music through one MediaPlayer per key and short effects through a shared
 * SoundPool, with the key deciding which one is used. play, stop and setVolume go to the
 * MediaPlayer when one is loaded for the key, and otherwise to the SoundPool sample. init must run
 * first: it creates every map and reads the music and effect channel volumes from stored
 * percentages. Volumes passed in are percentages that get scaled by the matching channel volume.
 * pause and resume handle effects and music together, and busy makes startMusic and stopMusic do
 * nothing while pause, resume or release run.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SoundManager implements MediaPlayer.OnCompletionListener{
	/**
	 * Set during pause, resume and release; startMusic, stopMusic and getProgress return early
	 * while it is true.
	 */
	boolean busy = false;
	private GameEngine game;
  private SoundPool soundPool;
  HashMap<Integer,MediaPlayer> players;	// Index が 同一の音源は同じものが格納されているべきである
  HashMap<Integer,Float> playerVolumes;	// Playerのボリュームの保存
  HashMap<Integer,Integer> soundIds;	// 音源IDをリソース上のIndexから検索できる
  HashMap<Integer,Integer> streamIds;	// 再生時にストリームIDをサウンドIDから検索できる
  ArrayList<Integer> loopKeys;	// ループ再生される音源のIndex
  ArrayList<Boolean> loopPlaying;	// loopKeysのindexに対して再生中か否か
  HashMap<Integer,Float> soundPoolVolumes;	// SoundPoolの音量の保存
  HashMap<Integer,Integer> soundLoops;	// 再生優先度
  /**
   * A player stays here after pause so that resume can restart it; stopMusic and onCompletion take
   * it out.
   */
  ArrayList<MediaPlayer> playingPlayers;	// 再生中のPlayerが入る
  private float[] channelVolumes	// 0番がBGM音量 1番がSE音量
  					= { 1f, 1f };
  /**
   * Set by pause and cleared by resume; resume does nothing unless it is set.
   */
  boolean paused;
  //-------------------------------------------------------------------------------------------------------------------
  public void init(GameEngine game) {
  	this.game = game;
    soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0); // 鳴らせる効果音は5つまで
    paused = false;
    playingPlayers = new ArrayList<>();
  	players = new HashMap<>();
  	playerVolumes = new HashMap<>();
  	loopKeys = new ArrayList<>();
  	loopPlaying = new ArrayList<>();
  	soundPoolVolumes = new HashMap<>();
  	soundLoops = new HashMap<>();
  	soundIds = new HashMap<>();
  	streamIds = new HashMap<>();
  	busy = false;
  	// A stored 80 becomes 0.8; a missing preference defaults to 100, full volume.
  	channelVolumes[0] = (float)this.game.prefStore.getIntPref("sound", "volume0", 100)*0.01f;
  	channelVolumes[1] = (float)this.game.prefStore.getIntPref("sound", "volume1", 100)*0.01f;
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void setStreamType(int max) {
    // The old pool and every sample loaded into it are freed, so ids already in soundIds no longer
    // refer to loaded sounds; call this before loadSe.
    soundPool.release();
    soundPool = new SoundPool(5, max, 0);
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void loadMusic(String resName, int key) {
  	// Music loops unless the three-argument form says otherwise.
  	loadMusic(resName, key, true);
  }
  public void loadMusic(String resName, int key, boolean loop) {
		Context appContext = game.activity.getApplicationContext();
		int resourceId = appContext.getResources().getIdentifier(	resName,
																															"raw",
																															appContext.getPackageName() );
  	if (resourceId == 0) {	// リソースが存在しない場合
  		return;
  	}
  	MediaPlayer p;
  	// Reusing a key first stops and releases the old player, so each key maps to one live player.
  	p = players.get(key);
  	if (p != null) {
  		stopMusic(key);
  		p.release();
  		p = null;
  	}
  	try {
  		// MediaPlayer.create returns an already prepared player, or null on failure, which is
  		// handled below.
  		p = MediaPlayer.create(appContext, Uri.parse("android.resource://"
					+ appContext.getPackageName() + "/raw/"	+ resName));
  	} catch (Resources.NotFoundException e) { }
  	if (p == null) {	// ファイル読み込み失敗
  		return;
  	}
  	players.put(key, p);
  	playerVolumes.put(key, 1f);
  	// The player starts at full per-key volume, scaled by the music channel.
  	p.setVolume(1f*channelVolumes[0], 1f*channelVolumes[0]);
  	p.setLooping(loop);
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void loadSe(String resName, int key) {
		Context appContext = game.activity.getApplicationContext();
		int resourceId = appContext.getResources().getIdentifier
				(
						resName,
						"raw",
						appContext.getPackageName()
				);
  	if (resourceId == 0) {	// リソースが存在しない場合
  		return;
  	}
  	int id = 0;
  	try {
    	// Maps the key to the pool's sample id, loaded with priority 1; soundLoops gets 0 for the
    	// same key, later passed as the play priority, so both maps gain the entry together.
    	id = soundPool.load(appContext, resourceId, 1);
  		soundIds.put(key, id);
    	soundLoops.put(key, 0);
  	} catch (Resources.NotFoundException e) {
   					DebugLog.log("NotFoundException", e.toString() );
  	}
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void play(int key) {
  	// A loaded MediaPlayer takes precedence; only keys without one reach the SoundPool.
  	if (players.get(key) != null) {
  		startMusic(key);
  		return;
  	}
  	Float v = soundPoolVolumes.get(key);
  	// Stored volumes are fractions, so 0.5 is passed back as 50; with nothing stored, 100 is used.
  	playSoundPool((v == null) ? 100 : v * 100, key);
  }
  private void startMusic(int index) {
    if (busy) {		// 処理中は操作しない
    	return;
    }
  	MediaPlayer player = players.get( index );
  	if (player != null) {
  		// A player already in the list is stopped and re-prepared first, which also removes it, so
  		// the add below leaves a single entry.
  		if (playingPlayers.contains(player)) {
  			stopMusic(index);
  		}
  		// seekTo(0) makes a repeated play begin from the start.
  		player.start();
  		player.seekTo(0);
  		// The listener lets onCompletion drop the player from playingPlayers when a non-looping
  		// track ends.
  		player.setOnCompletionListener(this);
  		playingPlayers.add(player);
  	}
  }
  private void playSoundPool(float volume, int key) {
  	Integer seId = soundIds.get(key);
  	if (seId == null) {
  		return;
  	}
  	// Converts percent to a fraction, then applies the effects channel: 80 with a channel of 0.5
  	// plays at 0.4.
  	volume *= 0.01f;
  	volume *= channelVolumes[1];
  	// A looping key keeps a single stream: the sample's previous stream is stopped, and the new
  	// one loops forever (-1). loopPlaying is indexed by the key's position in loopKeys, so the two
  	// lists must stay the same length.
  	if (loopKeys.contains(key)) {
  		Integer streamId = streamIds.get(seId);
  		if (streamId != null) {
  			soundPool.stop(streamId);
  		}
  		int index = loopKeys.indexOf(key);
  		streamIds.put(seId, soundPool.play( seId, volume, volume, 0, -1, 1.0f));
  		loopPlaying.set(index, true);
  	} else {
  		// streamIds is keyed by sample id, so a new play replaces the stored stream and stopSe
  		// reaches only the latest one.
  		streamIds.put(seId, soundPool.play( seId, volume, volume, soundLoops.get(key), 0, 1.0f));
  	}
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void stop(int index) {
  	MediaPlayer player = players.get(index);
  	if (player != null) {
    	stopMusic(index);
  	} else {
  		stopSe(index);
  	}
  }
  private void stopMusic(int index) {
    if (busy) {		// 処理中は操作しない
    	return;
    }
  	MediaPlayer player = players.get( index );
  	if (player != null) {
  		// stop leaves a MediaPlayer in the Stopped state, and it must be prepared again before
  		// start works. A paused player is not stopped here, but it is still dropped from
  		// playingPlayers.
  		if (player.isPlaying()) {
  			player.stop();
  			player.setOnCompletionListener(null);
  			try {
  				player.prepare();
  			} catch (IllegalStateException e) {
  				e.printStackTrace();
  			} catch (IOException e) {
  				e.printStackTrace();
  			}
  		}
  		playingPlayers.remove(player);
  	}
  }
  private void stopSe(int index) {
  	Integer seId = soundIds.get(index);
  	if (seId == null) {
  		return;
  	}
  	Integer streamId = streamIds.get(seId);
  	if (streamId != null) {
  		soundPool.stop(streamId);
  		streamIds.remove(seId);
  	}
  	// Clearing the flag keeps resumeLoops from restarting a loop that was stopped on purpose.
  	if (loopKeys.contains(index)) {
  		int i = loopKeys.indexOf(index);
  		loopPlaying.set(i, false);
  	}
  }
  private void resumeLoops() {
  	int size = loopKeys.size();
  	for (int i = 0; i < size; i++) {
  		if (loopPlaying.get(i)) {
  			// Loops restart at 100 percent times the effects channel; soundPoolVolumes is not
  			// consulted here.
  			playSoundPool(100f, loopKeys.get(i));
  		}
  	}
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void setVolume(float volume, int key) {
  	MediaPlayer p = players.get(key);
  	if (p != null) {
  		// volume is a percentage, and it is stored as a fraction.
  		p.setVolume((volume/100f)*channelVolumes[0], (volume/100f)*channelVolumes[0]);
  		playerVolumes.put(key, volume * 0.01f);
  		return;
  	}
  	Integer soundId = soundIds.get(key);
  	if (soundId != null) {
  		Integer streamId = streamIds.get(soundId);
  		// With no live stream there is nothing to change and nothing is stored.
  		if (streamId == null) {
  			return;
  		}
  		soundPool.setVolume(streamId, (volume/100f)*channelVolumes[1], (volume / 100f)*channelVolumes[1]);
  		// Only looping keys remember their level, and play reads it back the next time.
  		if (loopKeys.contains(key)) {
    		soundPoolVolumes.put(key, volume * 0.01f);
  		}
  	}
  }
  //-------------------------------------------------------------------------------------------------------------------
  public float getProgress(int key) {
  	if (busy) {
  		return 0.0f;
  	}
  	MediaPlayer p = players.get(key);
  	if (p != null && p.isPlaying()) {
  		// Fraction of the track played: 30 s of 120 s gives 0.25.
  		return (1.0f * p.getCurrentPosition()) / p.getDuration();
  	}
  	return 0.0f;
  }
  //-------------------------------------------------------------------------------------------------------------------
	@Override public void onCompletion(MediaPlayer mp) {
  	// The finished player leaves playingPlayers, so resume() does not start it again.
  	playingPlayers.remove(mp);
  	DebugLog.log("サウンド再生終了時に呼ばれる");
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void resume() {
  	if (!paused) {
  		return;
  	}
    busy = true;
  	// Every player still in the list is restarted, then resumeLoops restarts the loop effects that
  	// pause stopped.
  	for (MediaPlayer mp: playingPlayers) {
  		if (mp != null) {
  	  	mp.start();
  	  	mp.setOnCompletionListener(this);
  		}
  	}
  	resumeLoops();
  	paused = false;
    busy = false;
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void pause() {
    // Effects are stopped, not paused, and their stream ids are dropped; loopPlaying keeps its
    // flags so that resume can start the loops again.
    for (int i: soundIds.values()) {
    	Integer streamId = streamIds.get(i);
    	if (streamId != null) {
    		soundPool.stop(streamId);
    		streamIds.remove(i);
    	}
    }
    busy = true;
  	for (MediaPlayer mp: playingPlayers) {
  		if (mp != null) {
  			try {
  				// An IllegalStateException from a player in an unusable state is swallowed, and
  				// that player is skipped.
  				if (mp.isPlaying()) {
  					mp.pause();
  					mp.setOnCompletionListener(null);
  				}
  			} catch ( IllegalStateException e) { }
  		}
  	}
  	paused = true;
    busy = false;
  }
  //-------------------------------------------------------------------------------------------------------------------
  public void release() {
    busy = true;
  	// Every loaded player is released here, playing or not.
  	for (MediaPlayer pl: players.values()) {
  		pl.release();
  	}
  	soundPool.release();
    busy = false;
  }
}
