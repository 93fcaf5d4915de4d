package jp.co.velnelin.sdk.core.ui.bridge;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.velnelin.webview.RewardActivity;
import jp.co.velnelin.webview.WebViewActivity;

/**
 * What the portal's pages may ask of the app, as window.JavascriptBridge.
 */
public class JavascriptBridge
{
    private final RewardActivity activity;

    public JavascriptBridge(RewardActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public void loadPage(String url)
    {
        activity.loadPage(url);
    }

    /**
     * Opens url in the in-app browser, which closes on reaching one of closeUrls (comma
     * separated); the portal then reloads.
     */
    @JavascriptInterface
    public void openBrowser(String url, String closeUrls)
    {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("weburl", url);
        intent.putStringArrayListExtra("closeurls", new ArrayList<String>(Arrays.asList(closeUrls.split(","))));
        activity.startActivityForResult(intent, 101);
    }
}
