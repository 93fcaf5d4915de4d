/*
 * Delivers one integer status code to the implementer through onStatus.
 */
package jp.co.a.a.a.h.callback;

public interface StatusCallback {
    void onStatus(int statusCode);
}
