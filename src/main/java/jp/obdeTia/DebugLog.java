/*
 * Writes debug output under the "mydebug" tag. Each log overload joins its first two arguments
 * with ", " and calls the overload with one fewer argument, so log("a", 1, true) ends up as "a, 1,
 * true". Every level rechecks DebugFlags.enabled. logAll and logWithTag ignore that flag and
 * always write, with each argument followed by ", ".
 */
package jp.obdeTia;

import android.util.Log;

public class DebugLog {

	public static void log(Object s) {
		if (DebugFlags.enabled)
			Log.d("mydebug", s + "");
	}

	public static void log(Object s, Object t) {
		if (DebugFlags.enabled)
			log(s + ", " + t);
	}

	public static void log(Object s, Object t, Object r) {
		if (DebugFlags.enabled)
			log(s + ", " + t, r);
	}

	public static void log(Object s, Object t, Object r, Object u) {
		if (DebugFlags.enabled)
			log(s + ", " + t, r, u);
	}

	public static void log(Object s, Object t, Object r, Object u, Object v) {
		if (DebugFlags.enabled)
			log(s + ", " + t, r, u, v);
	}

	public static void log(Object s, Object t, Object r, Object u, Object v,
			Object w) {
		if (DebugFlags.enabled)
			log(s + ", " + t, r, u, v, w);
	}

	public static void log(Object s, Object t, Object r, Object u, Object v,
			Object w, Object x) {
		if (DebugFlags.enabled)
			log(s + ", " + t, r, u, v, w, x);
	}

	public static void log(Object s, Object t, Object r, Object u, Object v,
			Object w, Object x, Object y) {
		if (DebugFlags.enabled)
			log(s + ", " + t, r, u, v, w, x, y);
	}

	public static void logAll(Object... arr) {
		String output = "";
		for (int i = 0; i < arr.length; i++) {
			output += arr[i] + ", ";
		}
		Log.d("mydebug", output);
	}

	public static void logWithTag(String tag, Object... arr) {
		String output = "";
		for (int i = 0; i < arr.length; i++) {
			output += arr[i] + ", ";
		}
		Log.d(tag, output);
	}
}
