/*
 * Shows the alarm screen. When it is created with stat "Alarm", it cancels the pending alarm and
 * closes at once if the shared "isAlarmPlaying" preference says an alarm is already sounding;
 * otherwise it opens a two-button dialog and plays a looping sound chosen by the "sound"
 * preference. Snooze stores isSnooze=1, reschedules five minutes ahead and stops. Alarm off, or
 * leaving with the home button, clears "flag", sets LoadListener.alarmDismissed and stops.
 * stopAlarm releases the player, writes isAlarmPlaying=0 and finishes the activity.
 */
package selvevik.app.selvevikBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;

public class AlarmActivity extends Activity
{
	MediaPlayer	player		= null;

	boolean		isJapanese	= false;
	boolean		isKorean	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.out.println("AlarmActivity onCreate");

		String stat = getIntent().getStringExtra("stat");
		if (stat.equals("Alarm"))
			startAlarm();
	}

	private void startAlarm()
	{
		// Any pending alarm is removed here; the next one is set only by snooze below or by a
		// later AlarmScheduler.scheduleAlarm call.
		AlarmScheduler.cancelAlarm(this);

		Context context = getApplicationContext();
		SharedPreferences setting = context.getSharedPreferences("pref_alarmSetting", MODE_PRIVATE);
		// playBgm stores 1 once a sound starts, so a second AlarmActivity arriving while one is
		// sounding closes without a second dialog or sound.
		if (setting.getInt("isAlarmPlaying", 0) != 0)
		{
			finish();
			return;
		}

		String msgTitle = "time";
		String msgSnooze = "snooze";
		String msgAlarmOff = "alarm off";
		// The language flags also pick the toast texts in the snooze handler and in dismissAlarm.
		if (getResources().getConfiguration().locale.getLanguage().equals("ja"))
			isJapanese = true;
		else if (getResources().getConfiguration().locale.getLanguage().equals("ko"))
			isKorean = true;

		if (isJapanese)
		{
			msgTitle = "時間になりました";
			msgSnooze = "スヌーズ";
			msgAlarmOff = "アラームOFF";
		}
		else if (isKorean)
		{
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		// ボタン設定
		alertDialogBuilder.setPositiveButton(msgSnooze, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A nonzero isSnooze makes AlarmBroadcastReceiver skip rescheduling while the
				// snooze is pending.
				putPref("isSnooze", 1);

				String msg = isJapanese	? "５分後に再びアラームが鳴ります。"
										: isKorean ? "지금부터 5분뒤\n알람이 다시 울립니다" : "The alarm sounds again\nafter 5 minutes.";
				showToast(msg);
				// With isSnooze true, scheduleAlarm sets the alarm 300 seconds from now and
				// replaces any pending one.
				AlarmScheduler.scheduleAlarm(AlarmActivity.this, true);
				stopAlarm();
			}
		});
		alertDialogBuilder.setNegativeButton(msgAlarmOff, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismissAlarm();
			}
		});

		// Because the dialog is not cancelable, the back key cannot close it; only the two buttons
		// or onUserLeaveHint end the alarm.
		alertDialogBuilder.setTitle(msgTitle).setMessage(null).setCancelable(false).create().show();

		// Pads the number to three digits: 7 gives "bgm_007", 42 gives "bgm_042", 123 gives
		// "bgm_123".
		int bgmNo = setting.getInt("sound", 0);
		if (bgmNo < 10)
			loadBgm("bgm_00" + bgmNo);
		else if (bgmNo < 100)
			loadBgm("bgm_0" + bgmNo);
		else
			loadBgm("bgm_" + bgmNo);
		// If no sound could be loaded, playBgm returns early and isAlarmPlaying stays 0.
		playBgm();
	}

	private void putPref(String key, int value)
	{
		Context context = getApplicationContext();
		SharedPreferences setting = context.getSharedPreferences("pref_alarmSetting", MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is stored before finish() runs or before the
		// scheduler and receiver read it.
		editor.commit();
	}

	private void dismissAlarm()
	{
		String msg = isJapanese	? "アラームはＯＦＦになりました。"
								: isKorean ? "알람이 해제되었습니다" : "alarm off";
		showToast(msg);

		// flag 0 turns the alarm off for AlarmBroadcastReceiver, which then stops rescheduling it.
		putPref("flag", 0);
		LoadListener.alarmDismissed = 1;
		stopAlarm();
	}

	private void showToast(String msg)
	{
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Leaving the screen with the home button counts as turning the alarm off, not as a snooze.
	 */
	@Override
	protected void onUserLeaveHint()// home button
	{
		dismissAlarm();
	}

	private void stopAlarm()
	{
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
		}

		// Resetting this lets the next alarm pass the isAlarmPlaying check in startAlarm.
		putPref("isAlarmPlaying", 0);
		finish();// AlarmActivityを終了させる
	}

	private MediaPlayer loadDefaultBgm()
	{
		// Falls back to bgm_000 and returns null if that resource id is 0 or if creating the
		// player throws.
		int resourceId = getResources().getIdentifier("bgm_000", "raw", getPackageName());
		if (resourceId == 0)
			return null;
		try
		{
			player = MediaPlayer.create(this, resourceId);
		}
		catch (Resources.NotFoundException e)
		{
			return null;
		}
		return player;
	}

	private void loadBgm(String soundName)
	{
		// Tries the packaged raw resource first. If that throws NotFoundException, it tries
		// "<name>.ogg" in the app's external files directory, and if that fails too it uses
		// bgm_000.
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
				player = loadDefaultBgm();
			}
			catch (IllegalStateException e1)
			{
				e1.printStackTrace();
				player.release();
				player = loadDefaultBgm();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				player.release();
				player = loadDefaultBgm();
			}
		}
		if (player == null)
			return;
		// Looping keeps the sound going until snooze, alarm off or the home button stops it.
		player.setLooping(true);
	}

	private void playBgm()
	{
		if (player == null)
			return;
		player.seekTo(0);
		player.start();

		putPref("isAlarmPlaying", 1);
	}
}
