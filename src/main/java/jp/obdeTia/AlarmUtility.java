/*
 * Writes values to a named SharedPreferences file opened with MODE_MULTI_PROCESS, committing each
 * write synchronously. The constructor also sets GameEngine's static isJapanese and isKorean flags
 * from the device locale's language. registerAlarm builds an anonymous subclass on the
 * "BaseAlarmUtility" file and saves the tracking ID together with the current year, month and day.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AlarmUtility {
	protected Context context;
	protected Class<?> receiverClass;
	protected Class<?> serviceClass;
	protected String prefName;

	protected AlarmUtility(Context context, Class<?> receiverClass,
			Class<?> serviceClass, String prefName) {
				// Both flags are cleared first, so any language other than "ja" or "ko" leaves
				// both false, and constructing any instance resets them.
				GameEngine.isKorean = false;
				GameEngine.isJapanese = false;
				if (context.getResources().getConfiguration().locale.getLanguage().equals("ja")) {
					GameEngine.isJapanese = true;
				} else if (context.getResources().getConfiguration().locale.getLanguage().equals("ko")) {
					GameEngine.isKorean = true;
				}
		this.context = context;
		this.receiverClass = receiverClass;
		this.serviceClass = serviceClass;
		this.prefName = prefName;
	}

	
	public void saveInt(String key, int value) {
		SharedPreferences.Editor prefsEditor = getPrefs().edit();
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}


	public void saveString(String key, String value) {
		SharedPreferences.Editor prefsEditor = getPrefs().edit();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}

	private SharedPreferences getPrefs() {
		return getPrefsNamed(prefName);
	}

	private SharedPreferences getPrefsNamed(String name) {
		return context.getApplicationContext().getSharedPreferences(name,
				Context.MODE_MULTI_PROCESS);
	}

	static void registerAlarm(final GameEngine engine) {
		// The receiver and service classes are null here; the save methods use only prefName and
		// the context.
		AlarmUtility alarm = new AlarmUtility(engine.activity, null,
				null, "BaseAlarmUtility") {
		};
		alarm.saveString("TID", engine.debugFlags.trackingId);
		int y = AdServerRequest.currentYear();
		alarm.saveInt("BOOT_Y",y);
		int m =  AdServerRequest.currentMonth();
		alarm.saveInt("BOOT_M",m);
		int d =  AdServerRequest.currentDay();
		alarm.saveInt("BOOT_D",d);
	}
}
