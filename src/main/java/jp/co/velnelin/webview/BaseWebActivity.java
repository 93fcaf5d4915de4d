package jp.co.velnelin.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The reward SDK's web pages: the start URL from the "weburl" extra, the web view's settings
 * and cookies (shared with the SDK's requests), and a page that failed to load reloading when
 * the activity comes back.
 */
public abstract class BaseWebActivity extends Activity {
    protected WebView webView;
    protected String startUrl;
    protected int screenHeight;
    // Not kept by this base: while it is null, subclasses save and restore their web view themselves.
    protected Bundle savedState;
    protected boolean needsReload;
    protected boolean isUserNavigating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startUrl = getIntent().getStringExtra("weburl");
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsReload && webView != null) {
            needsReload = false;
            webView.reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        syncSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * Settings and the default clients; a subclass sets its own clients after this.
     */
    protected void configureWebView() {
        setupWebSettings();
        webView.setWebViewClient(new BaseWebViewClient());
        webView.setWebChromeClient(new BaseChromeClient());
    }

    protected void afterSetContentView() {
        syncSession();
    }

    /**
     * Writes the cookies out, so the web view and the SDK's requests share the host session.
     */
    protected void syncSession() {
        CookieManager.getInstance().flush();
    }

    protected class BaseWebViewClient extends WebViewClient {

        /**
         * A link the user follows loads in this web view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            isUserNavigating = true;
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            failed(failingUrl + ": " + description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                failed(request.getUrl() + ": " + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                failed(request.getUrl() + ": HTTP " + errorResponse.getStatusCode());
            }
        }

        private void failed(String what) {
            Log.w("ExampleSdk", "Page failed: " + what);
            needsReload = true;
        }
    }

    protected class BaseChromeClient extends WebChromeClient {
    }
}
