/*
 * Receives an API outcome: a response object, or an error code and message.
 */
package jp.co.a.a.a.h.callback;

import jp.co.vendor.sdk.core.network.model.ApiResponse;

public interface ApiCallback {
    void onSuccess(ApiResponse apiResponse);
    void onFailure(int errorCode, String errorMessage);
}
