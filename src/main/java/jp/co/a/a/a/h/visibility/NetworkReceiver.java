/*
 * Maps each broadcast it receives to one listener call, judged by the device's connectivity at
 * that moment rather than by anything in the intent.
 */
package jp.co.a.a.a.h.visibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.sample.reward.sdk.prefs.NetworkUtil;

/**
 * Turns connectivity broadcasts into onShow (connected) and onHide (disconnected).
 */
public class NetworkReceiver extends BroadcastReceiver {
    private final VisibilityListener listener;

    public NetworkReceiver(VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A network that is still connecting counts as shown.
        if (NetworkUtil.isConnected(context)) {
            listener.onShow();
        } else {
            listener.onHide();
        }
    }
}
