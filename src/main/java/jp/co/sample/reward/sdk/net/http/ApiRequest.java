/*
 * Every request runs through task(), which builds the URL from the given host, the "rewardapiport"
 * setting and the path, sets a form content type, and adds whatever cookie CookieManager holds for
 * that URL. post waits for the answer and returns it, turning any failure into null. send starts a
 * request for a caller's callback and only logs a URL that cannot be built. Cookies reach
 * CookieManager through the callback from createCallback, so later task() calls send them back.
 */
package jp.co.sample.reward.sdk.net.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.a.a.a.h.callback.ApiCallback;
import jp.co.a.a.a.h.task.ApiRequestTask;
import jp.co.sample.reward.sdk.data.config.AppConfig;
import jp.co.sample.reward.sdk.net.url.UrlBuilder;
import jp.co.vendor.sdk.core.network.model.ApiResponse;
import jp.co.vendor.sdk.core.network.type.HttpMethod;

/**
 * The reward host's API: form POSTs to its /api paths, carrying the host's session cookie. The session cookies it sets go to the web views' CookieManager.
 */
public class ApiRequest {

    /**
     * Throws UrlFormatException from UrlBuilder or MalformedURLException from URL; with the
     * default empty "rewardhost" the host check fails and nothing is sent.
     */
    private static ApiRequestTask task(String host, String path, String params, ApiCallback callback) throws Exception {
        URL url = new URL(new UrlBuilder().setHost(host)
                .setPort(AppConfig.getInstance().getValue("rewardapiport"))
                .setHomePath(path)
                .build());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String cookie = CookieManager.getInstance().getCookie(url.toString());
        if (cookie != null) {
            headers.put("Cookie", cookie);
        }
        return new ApiRequestTask(url, HttpMethod.POST, headers, params, callback);
    }

    /**
     * Build errors are logged and swallowed, so in that case the callback hears nothing.
     */
    private static void send(String host, String path, String params, ApiCallback callback) {
        try {
            task(host, path, params, callback).execute();
        }
        catch (Exception e) {
            Log.w("SampleBonusKit", "Reward host URL is wrong: " + e.getMessage());
        }
    }

    /**
     * Sends one request with the app code and waits for it, so only off the main thread. As
     * ApiRequestTask answers: the body on 200, "" on 400, null otherwise.
     */
    public static String post(String path, String params) {
        try {
            // The app code goes first, so params "event=1" give the body appcode=<encoded
            // code>&event=1. No callback is passed, and the result comes only from get().
            return task(AppConfig.getInstance().getValue("rewardhost"), path, appCode() + "&" + params, null).execute().get();
        }
        catch (Exception e) {
            Log.w("SampleBonusKit", "Reward host request failed: " + e.getMessage());
            return null;
        }
    }

    private static String appCode() {
        return "appcode=" + Uri.encode(AppConfig.getInstance().getValue("rewardappcode"));
    }

    public static void sendAppCode(String host, String appCode, String date, ApiCallback callback) throws UnsupportedEncodingException {
        // Unlike post, this takes the app code as an argument and encodes with URLEncoder, which
        // turns a space into '+' where Uri.encode gives %20.
        send(host, "/api/appcode", "appcode=" + URLEncoder.encode(appCode, "UTF-8") + "&date=" + URLEncoder.encode(date, "UTF-8"), callback);
    }

    public static void resetSession(String host, ApiCallback callback) {
        send(host, "/api/session/reset", null, callback);
    }

    public static void sendSession(String host, String date, ApiCallback callback) {
        send(host, "/api/session", appCode() + "&date=" + Uri.encode(date), callback);
    }

    /**
     * Tells the host that an in-app browser flow reached its close URL.
     */
    public static void notifyClose() {
        send(AppConfig.getInstance().getValue("rewardhost"), "/api/close", null, createCallback());
    }

    public static ApiCallback createCallback() {
        return new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.getCookies() != null) {
                    for (String cookie : response.getCookies()) {
                        // Each cookie is stored under the answering URL, so getCookie in task()
                        // finds it for the next request to that host.
                        CookieManager.getInstance().setCookie(response.getUrl().toString(), cookie);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Log.w("SampleBonusKit", "Reward host answered " + errorCode + ": " + errorMessage);
            }
        };
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static boolean isHostValid(String host) {
        return UrlBuilder.isHost(host);
    }
}
