/*
 * Computes the next alarm time and registers it with AlarmManager as a PendingIntent that starts
 * AlarmService with stat "Alarm". Both methods build the same intent with request code -1, so
 * cancelAlarm matches the alarm that scheduleAlarm set, and scheduleAlarm cancels first so only
 * one stays pending. Regular alarms fire at the next stored hour:minute; snoozes fire 300 seconds
 * out.
 */
package selvevik.app.selvevikBox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmScheduler
{
	/**
	 * Returns the seconds from now until the next hour:minute in the default time zone, and wraps
	 * a negative difference by one day. Example: at 23:30:10 with a target of 07:00, (7-23)*3600 +
	 * (0-30)*60 - 10 = -59410, plus 86400 gives 26990. An exact match gives 0 and is not wrapped.
	 */
	static int secondsUntil(int hourOfDay, int minute)
	{
		Time time = new Time(TimeZone.getDefault().getID());
		time.setToNow();

		int nextSecond = ((hourOfDay - time.hour) * 60 * 60)
				+ ((minute - time.minute) * 60)
				- time.second;
		if (nextSecond < 0)
			nextSecond = 1440 * 60 + nextSecond;
		System.out.println("setTime " + hourOfDay + " =" + time.hour + "   " + minute + " = " + time.minute
				+ "     " + time.second + "     " + nextSecond);
		return nextSecond;
	}

	public static void scheduleAlarm(Context context, boolean isSnooze)
	{
		cancelAlarm(context);

		Context appContext = context.getApplicationContext();
		SharedPreferences setting = appContext.getSharedPreferences("pref_alarmSetting",
				Context.MODE_PRIVATE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int nextSecond;
		if (isSnooze)
			nextSecond = 60 * 5;
		else
		{
			nextSecond = secondsUntil(setting.getInt("hour", 0), setting.getInt("minute", 0));
			// When the stored "milli" value is nonzero and already in the past, and the regular
			// time is more than 12 hours (43200 s) away, the alarm fires in 5 seconds instead.
			// Example: milli one minute ago with the target 13 hours ahead gives 5.
			long next = setting.getLong("milli", 0);
			System.out.println("setAlarm  next=" + next);
			if (next != 0)
			{
				next -= System.currentTimeMillis();
				System.out.println("setAlarm  next=" + next / 1000 + "   nextSecond=" + nextSecond
						+ "   " + (60 * 60 * 12));
				if (next < 0 && nextSecond > 60 * 60 * 12)
					nextSecond = 5;
			}
		}
		calendar.add(Calendar.SECOND, nextSecond);
		System.out.println("setAlarm!  " + setting.getInt("hour", 0) + "   "
				+ setting.getInt("minute", 0) + "  nextSecond=" + nextSecond);

		// AlarmService pauses the loop and opens AlarmActivity.
		Intent intent = new Intent(context, AlarmService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("stat", "Alarm");
		PendingIntent sender = PendingIntent.getService(context, -1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// API 21 and up uses setAlarmClock, API 19–20 uses setExact, and older versions use set,
		// each with the same wall-clock trigger time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			am.setAlarmClock(
					new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null),
					sender);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
	}

	public static void cancelAlarm(Context context)
	{
		Intent intent = new Intent(context, AlarmService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("stat", "Alarm");
		PendingIntent sender = PendingIntent.getService(context, -1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
