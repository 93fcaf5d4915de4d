package selvevik.app.selvevikBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules the alarm rests on: the next alarm time, snooze, and when the receiver reschedules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("pref_alarmSetting", Context.MODE_PRIVATE);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Schedules the alarm for hh:mm a number of minutes from now and returns seconds until it rings. */
	long schedule(int minutesFromNow, long milli, boolean snooze) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutesFromNow);
		prefs.edit().putInt("hour", at.get(Calendar.HOUR_OF_DAY)).putInt("minute", at.get(Calendar.MINUTE))
				.putLong("milli", milli).commit();
		long now = System.currentTimeMillis();
		AlarmScheduler.scheduleAlarm(app, snooze);
		assertEquals(1, alarms.getScheduledAlarms().size());
		return (alarms.getNextScheduledAlarm().triggerAtTime - now + 500) / 1000;
	}

	@Test
	public void nextAlarmIsTheNextDailyTimeOrFiveMinutesOnSnooze() {
		// the framework's clock (android.text.format.Time) set to the wall clock that Calendar reads
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		int second = Calendar.getInstance().get(Calendar.SECOND);
		// later today, and a minute ago gives tomorrow
		assertEquals(120 * 60 - second, schedule(120, 0, false), 1);
		assertEquals(24 * 3600 - 60 - second, schedule(-1, 0, false), 1);
		assertEquals(300, schedule(-1, 0, true), 1);
		// a stored alarm time that has passed, with the daily time over 12 hours away, rings in 5 s
		assertEquals(5, schedule(-1, System.currentTimeMillis() - 1000, false), 1);
		assertEquals(120 * 60 - second, schedule(120, System.currentTimeMillis() - 1000, false), 1);
	}

	@Test
	public void receiverReschedulesOnlyAnEnabledSilentAlarmWithoutSnooze() {
		// flag, isAlarmPlaying, isSnooze -> scheduled
		int[][] cases = {{1, 0, 0, 1}, {0, 0, 0, 0}, {1, 1, 0, 0}, {1, 0, 1, 0}};
		for (int[] c : cases) {
			AlarmScheduler.cancelAlarm(app);
			prefs.edit().putInt("flag", c[0]).putInt("isAlarmPlaying", c[1]).putInt("isSnooze", c[2]).commit();
			new AlarmBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
			if (c[3] == 1)
				assertNotNull(alarms.peekNextScheduledAlarm());
			else
				assertNull(alarms.peekNextScheduledAlarm());
		}
	}
}
