/*
 * Both checks read the system's active network, and a missing ConnectivityManager or no active
 * network counts as offline for each.
 */
package jp.co.sample.reward.sdk.prefs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks: connected means a network is up or coming up, ready means it carries data.
 */
@SuppressWarnings("deprecation")
public final class NetworkUtil {

    private NetworkUtil() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True also while the network is still connecting, so a request made right after may still
        // fail; isNetworkReady waits for a full connection.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isNetworkReady(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }
}
