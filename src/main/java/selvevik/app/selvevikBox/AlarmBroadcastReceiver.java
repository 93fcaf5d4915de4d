/*
 * Reacts to any broadcast it receives by re-arming the daily alarm, but only when the alarm is
 * enabled (flag 1), is not sounding and has no snooze pending. scheduleAlarm(false) then works out
 * the next time from the stored hour and minute.
 */
package selvevik.app.selvevikBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * ブロードキャストを受け、アラームが有効で鳴っていなければアラームを設定する。
 * 
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		System.out.println("AlarmBroadcastReceiver   " + intent.getAction());

		Context appContext = context.getApplicationContext();
		SharedPreferences setting = appContext.getSharedPreferences("pref_alarmSetting",
				Context.MODE_PRIVATE);

		if (setting.getInt("flag", 0) != 1 || setting.getInt("isAlarmPlaying", 0) != 0
				|| setting.getInt("isSnooze", 0) != 0)
			return;
		AlarmScheduler.scheduleAlarm(context, false);
	}
}
