/*
 * Delivers a JSON object paired with a string key to the implementer.
 */
package jp.co.a.a.a.h.callback;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(String key, JSONObject json);
}
