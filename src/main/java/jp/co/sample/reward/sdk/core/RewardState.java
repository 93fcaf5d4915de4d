package jp.co.sample.reward.sdk.core;

import org.json.JSONObject;

import jp.co.sample.reward.sdk.core.state.ConnectionState;

/**
 * The SDK's in-memory state: network flags, connection state and the app's status listener.
 * Syncs run off the main thread, so the fields are volatile.
 */
public class RewardState {

    /**
     * The app's view of the SDK; called on the sync's thread.
     */
    public interface StatusListener {
        void onUnclaimedAchievement(JSONObject achievement);
        void onUserUpdated(JSONObject user);
        void onConnectionChanged(ConnectionState state);
    }

    private static final RewardState instance = new RewardState();
    private volatile boolean networkConnected;
    private volatile boolean offline = true;
    private volatile ConnectionState connectionState = ConnectionState.OFFLINE;
    private volatile StatusListener statusListener;

    public static RewardState getInstance() {
        return instance;
    }

    private RewardState() {
    }

    public void setNetworkConnected(boolean networkConnected) {
        this.networkConnected = networkConnected;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }
}
