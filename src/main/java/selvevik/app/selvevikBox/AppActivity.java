/*
 * Main screen that hosts the GameEngine and ties it to the LoopService that plays music. onCreate
 * builds the engine with a LoadListener as its game logic. onStart starts and binds the service
 * while no service reference is held, and the connection hands the logic's repeat targets, play
 * order and debug flags to the service. onDestroy unbinds, but stops the service only when it is
 * not playing, so music can outlive the activity. When useVolumeKeys is true, the system stream
 * volume is saved on start, matched to the music volume ratio, and restored on pause.
 */
package selvevik.app.selvevikBox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import jp.obdeTia.AdController;
import jp.obdeTia.GameEngine;

/**
 * ゲームのメインアクティビティ。
 * 
 */
public class AppActivity extends FragmentActivity// Activity
{
	SoundDataLoader soundDataLoader;

	/**
	 * ゲームのメインクラス。
	 */
	GameEngine		globalApp	= null;

	/**
	 * ループサービス。
	 */
	public LoopService	loopService;

	/**
	 * ループサービス接続フラグ。
	 */
	private boolean		isServiceBound;

	/**
	 * 音量キーの操作に合わせてシステム音量を調整するか設定します。
	 * 
	 * <p>true: 開始時のシステム音量を保存し、音量キーでの操作時にシステム音量を
	 *     音楽の音量の割合に合わせます。</p>
	 * <p>false: システム音量を操作しません。</p>
	 * 
	 */
	boolean			useVolumeKeys	= false;

	/**
	 * アクティビティ開始時の音量値を保持します。
	 * 
	 */
	int				savedVolume		= 1;

	/**
	 * ループサービスとの接続。
	 * 
	 */
	private ServiceConnection	connection	= new ServiceConnection()
											{
												@Override
												public void onServiceConnected(ComponentName className,
														IBinder service)
												{
													System.out.println("onServiceConnected");

													// 今回の接続に対して発行される LoopService
													// オブジェクトを取得します。
													// 同じプロセス内で実行されているので、
													// このオブジェクトを介してサービスのパブリック
													// メソッドを直接呼び出すことができます。
													LoopService.LocalBinder binder = (LoopService.LocalBinder)service;
													loopService = binder.getService();

													// Without the calls below, the service has no play
													// order or repeat counts, and its track handling
													// indexes into both.
													if (globalApp == null || globalApp.gameLogic == null)
														return;
													// The casts depend on gameLogic being the
													// LoadListener set in onCreate.
													loopService
															.setRepeatTargets(((LoadListener)globalApp.gameLogic).repeatTargets);
													loopService
															.setPlayOrder(((LoadListener)globalApp.gameLogic).playOrder);
													loopService
															.setDebugFlags(((LoadListener)globalApp.gameLogic).debugFlags);

													onLoopConnected();
												}

												@Override
												public void onServiceDisconnected(ComponentName arg0)
												{
													loopService = null;
													// A lost connection clears both values, so the next
													// onStart starts and binds the service again.
													isServiceBound = false;
												}
											};

	@Override
	// アプリ起動時の処理。
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// ゲームのメインクラスを生成
		globalApp = new GameEngine();
		// ゲームの設定を作成
		globalApp.debugFlags = AppConfigFactory.createAppConfig();
		globalApp.gameLogic = new LoadListener();
		// 設定と本体をセットアップ
		globalApp.setup(AppActivity.class, this, new AdController());

		// With the declared default of false, this block and the other volume steps are skipped.
		if (useVolumeKeys)
		{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			globalApp.soundPlayer.setStreamType(AudioManager.STREAM_SYSTEM);
		}
	}

	@Override
	protected void onResume()
	{
		globalApp.onResume();
		super.onResume();

		if (useVolumeKeys)
			setMaxVolume();
		if (useVolumeKeys)
			scaleVolumeDown();
	}

	@Override
	protected void onPause()
	{
		globalApp.onPause();
		super.onPause();

		if (useVolumeKeys)
			restoreVolume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		globalApp.onStart();

		// The service is started before it is bound so that it keeps running after unbinding,
		// which onDestroy relies on while music plays.
		if (loopService == null)
		{
			startLoopService();
			bindLoopService();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		globalApp.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		globalApp.onDestroy();
		// While music plays, the service is left running (unbound) after the activity is destroyed.
		unbindLoopService();
		// isPlaying is read directly from the service; a playing service is left running, unbound.
		if (loopService != null && !loopService.isPlaying)
		{
			stopLoopService();
			loopService = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& useVolumeKeys)
			scaleVolumeDown();
		// Every key, including volume keys, is passed to globalApp.onBackKey, whose return value
		// decides whether the event is consumed.
		return globalApp.onBackKey(keyCode, event);
	}

	/*** 【音量処理】 ***/

	/**
	 * ループサービスの接続を解除し、停止します。
	 */
	public void shutdownLoop()
	{
		// Unlike onDestroy, this stops the service even while music is playing.
		unbindLoopService();
		stopLoopService();
		loopService = null;
	}

	private void scaleVolumeDown()
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		System.out.println("onKeyDown " + nowVolume + "  " + maxVolume);
		// Maps the music level onto the system range with truncation. Example: music 6 of 15 with
		// a system maximum of 7 gives 6*7/15 = 2.8, so 2.
		int v = (int)(nowVolume * audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) / maxVolume);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, v, 0);
	}

	private void setMaxVolume()
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
	}

	/**
	 * システム音量を開始時に保存した値に戻します。
	 */
	private void restoreVolume()
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, 0);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		System.out.println("onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		globalApp.setActive(hasFocus);
	}

	@Override
	/*** 画面が回転した場合この処理も実行される。 ***/
	public void onConfigurationChanged(Configuration newConfig)
	{
		System.out.println("onConfigurationChanged " + newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * サウンドデータのDL進捗ダイアログを作成します。
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Only the id held by soundDataLoader gets a 0–100 horizontal progress dialog, which is
		// stored in soundDataLoader.progressDialog.
		if (soundDataLoader == null || id != soundDataLoader.dialogId)
			return super.onCreateDialog(id);
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		soundDataLoader.progressDialog = dialog;
		return dialog;
	}

	/**
	 * ループサービスと接続されたときの処理。
	 * @see #bindLoopService()
	 */
	private void onLoopConnected()
	{
		if (loopService == null)
			return;

	}

	/**
	 * ループサービスを開始します。
	 */
	private void startLoopService()
	{
		Intent intent = new Intent(getBaseContext(), LoopService.class);
		startService(intent);
	}

	/**
	 * ループサービスを停止します。
	 */
	private void stopLoopService()
	{
		Intent intent = new Intent(getBaseContext(), LoopService.class);
		stopService(intent);
	}

	/**
	 * ループサービスをバインドします。
	 */
	private void bindLoopService()
	{
		// サービスにバインドを試みる
		Intent intent = new Intent(getBaseContext(), LoopService.class);
		// isServiceBound is set right away, before onServiceConnected, so unbindLoopService still
		// unbinds a connection that has not completed.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		isServiceBound = true;

		System.out.println("doBindService");
	}

	/**
	 * ループサービスのバインドを解除します。
	 */
	private void unbindLoopService()
	{
		// サービスにバインドを解除する
		if (isServiceBound)
		{
			// The guard prevents unbinding twice; unbindService throws IllegalArgumentException
			// for a connection that is not registered.
			unbindService(connection);
			isServiceBound = false;
		}
	}

}
