/*
 * Background music player that loops numbered bgm tracks and moves between them, driven by a Timer
 * tick that onStartCommand starts at 30 per second. Callers mostly set public or static request
 * fields (requestedIndex, pendingPause, pendingStop, pendingVolume, volumeChangePending,
 * pendingAction), and onTick applies them on the timer thread. A track loops while onTick counts
 * its passes by watching progress wrap around. Once the count reaches the track's repeat target
 * (except in loop mode 1), looping is turned off and a fade timer lowers the volume near the end.
 * onCompletion then sets trackCompleted, and the next tick moves to the next track in playOrder
 * (mode 0) or to a random unplayed one (mode 2). setPlayOrder and setRepeatTargets must run before
 * playback.
 */
package selvevik.app.selvevikBox;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.obdeTia.DebugFlags;

/**
 * 曲ループサービス。
 * 
 * <p>曲のループ処理を担当します。
 * </p>
 * 
 */
public class LoopService extends Service implements MediaPlayer.OnCompletionListener
{
	/**
	 * Static so AlarmService can reach it without a binding: 0 asks the next tick to pause, after
	 * which the tick sets it to 1; the initial -1 asks for nothing.
	 */
	static int				pendingAction			= -1;
	private float			tickRate;
	private DebugFlags		debugFlags;
	private int[]			playOrder;
	/**
	 * 0 advances through playOrder, 1 keeps looping the current track, 2 picks an unplayed track
	 * at random.
	 */
	private int				loopMode;

	/**
	 * Per index, passes credited at each pass's midpoint; reset to 0 on load. Shuffle treats
	 * nonzero as already played.
	 */
	private int[]			playedCounts;

	/**
	 * Counts the progress wrap-arounds (completed loops) of the current track, not timer ticks.
	 */
	private int				elapsedTicks;
	private int[]			repeatTargets;
	private float			lastProgress;
	/**
	 * Grows by 30/tickRate each tick, which is 1 per tick at 30 Hz, and is reset only when a track
	 * is loaded; fadeStep is its reciprocal.
	 */
	private float			elapsedTime;
	private float			fadeStep;

	/**
	 * 内蔵音楽プレイヤー。
	 * 
	 */
	private MediaPlayer		player					= null;
	private Timer			tickTimer				= null;
	private Timer			fadeTimer				= null;

	boolean					isJapanese				= false;
	boolean					isKorean				= false;
	/**
	 * The volume sent to the player is baseVolume * fadeVolume * masterVolume.
	 */
	public float			masterVolume			= 1f;
	public int				volumeChangePending		= 0;

	/**
	 * サービスのバインダー。
	 * 
	 */
	private final IBinder	binder					= new LocalBinder();
	private int				currentIndex			= 0;
	private float			baseVolume				= 1f;
	private float			fadeVolume				= 1f;
	private boolean			trackCompleted			= false;

	public boolean			isPlaying				= false;

	/**
	 * volatile because it is written from other threads; onTick reads it once per tick into a
	 * local.
	 */
	public volatile int		requestedIndex			= -1;
	public int				pendingStop				= 0;
	public int				pendingPause			= 0;
	/**
	 * Volume in percent; -1 means no change is pending.
	 */
	public float			pendingVolume			= -1f;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (getResources().getConfiguration().locale.getLanguage().equals("ja"))
			isJapanese = true;
		else if (getResources().getConfiguration().locale.getLanguage().equals("ko"))
			isKorean = true;
		System.out.println("LoopService onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start command restarts the ticker at 30 per second; START_STICKY asks the system to
		// restart the service if it is killed.
		startTicker(30);
		return Service.START_STICKY;
	}

	/**
	 * フォアグラウンド状態を解除します。
	 */
	public void stopForegroundNotification()
	{
		stopForeground(true);
	}

	/**
	 * ループ処理を開始します。
	 * 
	 * @param tickRate チック間隔の分母指定(60の場合は60分の1秒毎)
	 */
	public void startTicker(int tickRate)
	{
		this.tickRate = tickRate;
		// stopTicker also cancels the fade timer, which is restarted below only if the player has
		// already stopped looping.
		stopTicker();
		tickTimer = new Timer();
		tickTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				onTick();
			}
		}, 0, 1000 / tickRate);

		if (player != null && !player.isLooping())
			startFadeTimer();
	}

	/**
	 * フェードタイマーを開始します。
	 * 
	 */
	private void startFadeTimer()
	{
		stopFadeTimer();
		fadeTimer = new Timer();
		fadeTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				onFadeTick();
			}
		}, 0, 33);
	}

	/**
	 * ループ処理を停止します。
	 * 
	 */
	public void stopTicker()
	{
		if (tickTimer != null)
			tickTimer.cancel();
		tickTimer = null;
		stopFadeTimer();
	}

	/**
	 * フェードタイマーを停止します。
	 * 
	 */
	private void stopFadeTimer()
	{
		if (fadeTimer != null)
			fadeTimer.cancel();
		fadeTimer = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		pausePlayer();
		if (player != null)
			player.release();
		stopTicker();
		stopFadeTimer();

		System.out.println("LoopService onDestroy");
	}

	/**
	 * 再生順を設定します。
	 * 
	 * @param order 再生順（曲のインデックスと一致）
	 */
	public void setPlayOrder(int[] order)
	{
		if (order == null)
			return;

		this.playOrder = order;
		playedCounts = new int[this.playOrder.length];
	}

	/**
	 * 繰り返し回数を設定します。
	 * <p>{@link #onTick()}内でのN回ループ処理に適用されます。</p>
	 * 
	 * @param targets N回ループの繰り返し回数
	 */
	public void setRepeatTargets(int[] targets)
	{
		if (targets == null)
			return;
		repeatTargets = targets;
	}

	/**
	 * トラックの再生カウントを初期化します。
	 * 
	 */
	public void resetTrack()
	{
		resetPlayback();
		if (currentIndex >= 0)
		{
			// Both start at -1 instead of 0, so the first midpoint only raises the count to 0.
			// Example: with a target of 2, passes credited at the midpoints of passes 2 and 3
			// reach it, so the track plays three times instead of two.
			playedCounts[currentIndex] = -1;
			elapsedTicks = -1;
		}
	}

	/**
	 * ループモードを設定します。
	 * 
	 * @param mode モード
	 */
	public void setLoopMode(int mode)
	{
		this.loopMode = mode;
	}

	/**
	 * トラックインデックスを取得します。
	 * <dl>
	 *   <dt>{@link #requestedIndex} が設定されている場合</dt>
	 *   <dd>設定されているインデックス</dd>
	 *   <dt>それ以外</dt>
	 *   <dd>{@link #currentIndex}のインデックス</dd>
	 * </dl>
	 * 
	 * @return トラックインデックス
	 */
	public int getCurrentIndex()
	{
		if (requestedIndex >= 0)
			return requestedIndex;
		return currentIndex;
	}

	/**
	 * 現在のトラックの経過ティック数を取得します。
	 * 
	 * @return 経過ティック数
	 */
	public int getElapsedTicks()
	{
		return elapsedTicks;
	}

	/**
	 * トラックを飛ばします。
	 * 
	 * @param direction
	 *            0:前のトラック 1:次のトラック
	 */
	private void skipTrack(int direction)
	{
		int count = playOrder.length;

		int i = 0;
		// Finds the position of currentIndex in playOrder. Example: with playOrder {3,1,2} and
		// current track 2 (i=2), direction 1 gives i=3, which wraps to 0 and plays 3; with current
		// track 3 (i=0), direction 0 gives -1, which wraps to 2 and plays 2.
		for (i = 0; currentIndex != playOrder[i]; i++)
			;

		if (direction == 0)
			i--;
		if (i == -1)
			i = count - 1;
		if (direction == 1)
			i++;
		if (i == count)
			i = 0;// インデックスが配列の長さを超えた時
		playTrack(playOrder[i]);
	}

	/**
	 * ランダム再生を行います。
	 * <p>未再生のトラックから選んで再生します。
	 * 未再生のトラックが無い場合はすべてのトラックを未再生に戻してから選択します。
	 * </p>
	 * 
	 */
	private void playShuffled()
	{
		int total = playOrder.length;
		int remaining = 0;

		int index;
		for (index = 0; index < total; index++)
		{
			if (playedCounts[index] == 0)
				remaining++;
		}

		if (remaining == 0)
		{
			for (index = 0; index < total; index++)
				playedCounts[index] = 0;
			remaining = total;
		}

		System.out.println("soundShuffle   " + total + "   " + remaining);
		for (index = 0; index < total; index++)
		{
			if (playedCounts[index] != 0)
				continue;
			System.out.println("soundShuffle   " + total + "   " + remaining + "   " + index);
			// Since random*r is below r, the expression is 0 exactly when random < 1/r, so each
			// remaining candidate is taken with chance 1/r. Example: with 3 unplayed tracks, the
			// first is taken with 1/3, else the second with 1/2, else the third with 1, so each
			// gets 1/3.
			if (remaining == 0 || (int)(Math.random() * remaining % remaining) == 0)
			{
				playTrack(index);
				return;
			}
			remaining--;
		}
	}

	/**
	 * デバグフラグオブジェクトを設定します。
	 * 
	 * @param controller デバグフラグ
	 */
	public void setDebugFlags(DebugFlags debugFlags)
	{
		this.debugFlags = debugFlags;
	}

	/**
	 * ループの基本処理を行います。
	 * 
	 */
	private void onTick()
	{
		if (trackCompleted)
		{
			// Advancing happens only after looping was switched off; in mode 1 the player keeps
			// looping and no completion triggers a move.
			if (currentIndex >= 0 && player != null && !player.isLooping())
			{
				if (loopMode == 0)
					skipTrack(1);
				else if (loopMode == 2)
					playShuffled();
			}
			trackCompleted = false;
		}

		int request = requestedIndex;
		if (request >= 0)
		{
			// Cleared before the track loads, so a request made meanwhile is kept for the next tick.
			requestedIndex = -1;
			isPlaying = true;
			playTrack(request);
		}

		if (pendingPause > 0)
		{
			isPlaying = false;
			pausePlayer();
			pendingPause = 0;
		}

		if (pendingStop > 0)
		{
			isPlaying = false;
			pausePlayer();
			pendingStop = 0;
			// A stop also cancels the ticker, so no request is handled until startTicker runs
			// again, for example on the next start command.
			stopTicker();
		}

		if (pendingVolume >= 0)
		{
			setBaseVolume(pendingVolume);
			pendingVolume = -1;
		}
		// Reapplies the combined volume, such as after a caller changes masterVolume.
		if (volumeChangePending > 0)
		{
			volumeChangePending = 0;
			if (player != null)
			{
				player.setVolume(baseVolume * fadeVolume * masterVolume,
						baseVolume * fadeVolume * masterVolume);
			}
		}

		if (pendingAction == 0)
		{
			isPlaying = false;
			pausePlayer();
			// Setting 1 makes the pause happen once per request from AlarmService.
			pendingAction = 1;
		}

		if (currentIndex >= 0 && player != null)
		{
			elapsedTime += 30f / tickRate;

			// 進行度が巻き戻ったらループ1回とみなす
			if (lastProgress - getProgress() > 0.1f)
			{
				lastProgress = getProgress();
				elapsedTicks++;
				// Keeps a lifetime pass total per track index that survives across sessions, read,
				// incremented and committed on every counted pass.
				SharedPreferences preferences = getApplicationContext().getSharedPreferences(
						"pref_soundPlayingLoopData", MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putInt("" + currentIndex, preferences.getInt("" + currentIndex, 0) + 1);
				edit.commit();
			}

			// Example: after 600 ticks at 30 Hz, fadeStep is 1/600, so the fade window
			// 120*fadeStep covers the last 0.2 of the track.
			fadeStep = 1f / elapsedTime;
			lastProgress = getProgress();

			// Credits one pass at each pass's midpoint. Example with a target of 2: the first
			// midpoint makes the count 1, the wrap makes elapsedTicks 1, and the second midpoint
			// makes it 2, which reaches the target.
			if (getProgress() > 0.5f && playedCounts[currentIndex] == elapsedTicks)
			{
				playedCounts[currentIndex]++;

				if (loopMode != 1
						&& playedCounts[currentIndex] >= repeatTargets[currentIndex])
				{
					// Turning looping off lets the current pass run to its end, which fires
					// onCompletion and lets the next tick advance.
					player.setLooping(false);
					startFadeTimer();
				}
			}
		}
	}

	/**
	 * フェード処理を行います。
	 * <p>最終ループの終盤で音量を下げます。</p>
	 * 
	 */
	private void onFadeTick()
	{
		if (!(currentIndex >= 0 && player != null))
			return;

		// 最終曲扱い
		if (loopMode != 1 && playedCounts[currentIndex] >= repeatTargets[currentIndex])
		{
			// fadeVolume falls linearly from 1 to 0 over the last 120*fadeStep of progress.
			// Example: with fadeStep 1/600, progress 0.9 gives 1 - (0.9-0.8)/0.2 = 0.5.
			if (getProgress() > 1f - (fadeStep * 120))
			{
				fadeVolume = 1f - 1f / 120 * ((getProgress() - (1f - fadeStep * 120)) / fadeStep);
				if (getProgress() >= 1)
					return;
				player.setVolume(baseVolume * fadeVolume * masterVolume, baseVolume * fadeVolume
						* masterVolume);
			}
		}
	}

	/**
	 * トラックの全般的な再生状況をリセットします。
	 * 
	 */
	private void resetPlayback()
	{
		stopFadeTimer();
		elapsedTime = 0;
		lastProgress = 0; // 前回チック時点進行度
		elapsedTicks = 0; // 経過ティック数
		// playedCounts is null until setPlayOrder runs, so loading a track needs a play order
		// first.
		if (currentIndex >= 0)
			playedCounts[currentIndex] = 0; // このセッション内の再生回数
		fadeVolume = 1f;

		if (player != null)
		{
			player.setVolume(baseVolume * fadeVolume * masterVolume, baseVolume * fadeVolume
					* masterVolume);
			player.setLooping(true);
		}
	}

	/**
	 * トラックを再生します。
	 * 
	 * @param index 再生インデックス
	 */
	private void playTrack(int index)
	{
		loadTrack(index);
		startPlayer();
	}

	/**
	 * プレイヤーを停止します。
	 * 
	 */
	private void pausePlayer()
	{
		if (player == null)
			return;
		player.pause();
		player.setOnCompletionListener(null);
	}

	/**
	 * トラックを読み込みます。
	 * 
	 * @param index 再生インデックス
	 */
	private void loadTrack(int index)
	{
		isPlaying = true;
		// The same track with a live player resumes without reloading or resetting counts, unless
		// it has just completed: then it starts again from its first pass.
		if (player != null && currentIndex == index && !trackCompleted)
		{
			startPlayer();
			return;
		}
		currentIndex = index;

		resetPlayback();
		// Pausing detaches the completion listener, so the old player cannot mark the new track as
		// completed.
		pausePlayer();

		if (player != null)
			player.release();

		String soundName;
		// Same three-digit naming as the alarm sounds: index 5 gives "bgm_005".
		if (index < 10)
			soundName = "bgm_00" + index;
		else if (index < 100)
			soundName = "bgm_0" + index;
		else
			soundName = "bgm_" + index;
		int resourceId = getResources().getIdentifier(soundName, "raw", getPackageName());

		try
		{
			player = MediaPlayer.create(this, resourceId);
		}
		catch (Resources.NotFoundException e)
		{
			player = new MediaPlayer();

			// ファイルのパスを指定します。
			try
			{
				player.setDataSource(getExternalFilesDir(null) + "/" + soundName + ".ogg");

				// MediaPlayerの準備をします。
				player.prepare();
			}
			catch (IllegalArgumentException e1)
			{
				e1.printStackTrace();
				player.release();
				// Unlike the alarm screen there is no default track: player stays null and onTick
				// skips pass counting.
				player = null;
			}
			catch (IllegalStateException e1)
			{
				e1.printStackTrace();
				player.release();
				player = null;
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				player.release();
				player = null;
			}
		}

		if (player == null)
			return;

		player.setLooping(true);
		player.seekTo(0);

		player.setVolume(baseVolume * fadeVolume * masterVolume, baseVolume * fadeVolume
				* masterVolume);
	}

	/**
	 * プレイヤーの再生を開始します。
	 * 
	 */
	private void startPlayer()
	{
		if (player == null)
			return;
		// The listener is attached only while playing, because pausePlayer removes it.
		player.setOnCompletionListener(this);
		player.start();
	}

	// 再生位置の割合を返す。プレイヤーが無い場合は0。
	private float getProgress()
	{
		if (player != null)
			return 1f * player.getCurrentPosition() / player.getDuration();
		return 0;
	}

	/**
	 * サウンドのベースボリュームを設定します。
	 * 
	 * @param volume 音量(%)
	 */
	private void setBaseVolume(float volume)
	{
		// Converts percent to a fraction: 80 gives 0.8.
		this.baseVolume = volume * 0.01f;
		if (player != null)
		{
			player.setVolume(baseVolume * fadeVolume * masterVolume, baseVolume * fadeVolume
					* masterVolume);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		stopFadeTimer();
		// Only sets a flag; the track switch happens on the timer thread in onTick.
		trackCompleted = true;
		System.out.println("onCompletion  " + loopMode);
	}

	public void release()
	{
	}

	/**
	 * Activityとのデータバインダー。
	 * 
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * ローカルサービスを取得します。
		 * 
		 * @return ローカルサービス
		 */
		LoopService getService()
		{
			// Returns the service object itself, which works because the binder is used inside the
			// same process.
			return LoopService.this;
		}
	}
}
