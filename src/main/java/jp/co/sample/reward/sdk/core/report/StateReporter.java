/*
 * Holds one shared reporter that writes the given connection state to the Android info log under
 * the SDK's tag.
 */
package jp.co.sample.reward.sdk.core.report;

import android.util.Log;

import jp.co.sample.reward.sdk.core.state.ConnectionState;

/**
 * Reports each connection state change to the log.
 */
public class StateReporter {
    private static final StateReporter instance = new StateReporter();

    public static StateReporter getInstance() {
        return instance;
    }

    private StateReporter() {
    }

    public void report(ConnectionState state) {
        Log.i("SampleBonusKit", "SDK state: " + state);
    }
}
