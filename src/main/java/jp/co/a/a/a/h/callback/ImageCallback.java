/*
 * Receives a downloaded image result, or an error message when the download fails.
 */
package jp.co.a.a.a.h.callback;

import jp.co.vendor.sdk.core.network.model.ImageResult;

public interface ImageCallback {
    void onImage(ImageResult result);
    void onError(String errorMessage);
}
