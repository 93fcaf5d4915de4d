/*
 * Delivers a result string together with a RequestHandler instance to the implementer.
 */
package jp.co.a.a.a.h.callback;

import jp.co.vendor.sdk.core.handler.RequestHandler;

public interface ResultCallback {
    void onResult(String result, RequestHandler handler);
}
