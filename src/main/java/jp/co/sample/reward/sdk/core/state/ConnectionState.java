package jp.co.sample.reward.sdk.core.state;

/**
 * ONLINE after a sync the host answered, OFFLINE before it or without network, APPCODEINVALID
 * when the app code is malformed or the host rejected it.
 */
public enum ConnectionState {
    ONLINE,
    OFFLINE,
    APPCODEINVALID
}
