/*
 * All values live in one private preferences file, "reward_session". Each setter commits with
 * apply(), which updates memory at once and writes to disk in the background.
 */
package jp.co.sample.reward.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's session data in SharedPreferences: session start time, app code, advertising ID and
 * the user's opt-out (opted in until set).
 */
public final class SessionPrefs {
    private static final String NAME = "reward_session";

    private SessionPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveSessionTime(Context context, String time) {
        prefs(context).edit().putString("sessionTime", time).apply();
    }

    public static String getSessionTime(Context context) {
        // Null until saveSessionTime has run; getAppCode behaves the same way for its key.
        return prefs(context).getString("sessionTime", null);
    }

    public static void saveAdvertisingId(Context context, String id) {
        prefs(context).edit().putString("advertisingId", id).apply();
    }

    public static String getAppCode(Context context) {
        return prefs(context).getString("appCode", null);
    }

    public static void saveAppCode(Context context, String appCode) {
        prefs(context).edit().putString("appCode", appCode).apply();
    }

    public static void setOptOut(Context context, boolean optOut) {
        prefs(context).edit().putBoolean("optOut", optOut).apply();
    }

    public static boolean isOptedIn(Context context) {
        // Stored as an opt-out flag that defaults to false, so a user who never chose reads as
        // opted in, and setOptOut(true) makes this return false.
        return !prefs(context).getBoolean("optOut", false);
    }
}
