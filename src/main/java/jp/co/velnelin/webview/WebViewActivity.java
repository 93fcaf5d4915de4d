/*
 * Builds a full-screen in-app browser entirely in code: a top bar with a close button and the page
 * title, a thin divider, a 2dp progress bar, the WebView, and a bottom bar with back, forward and
 * reload buttons. PageWebViewClient and ProgressChromeClient update the progress bar, title and
 * button alpha as pages start, progress and finish. They also finish the activity with RESULT_OK
 * when a finished URL exactly matches an entry in the "closeurls" intent extra. The button
 * listeners clear the inherited isUserNavigating flag before they navigate. Error callbacks reach
 * the base client only while the current URL contains the configured "rewardhost" value.
 */
package jp.co.velnelin.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import java.util.List;

import jp.co.sample.reward.sdk.net.http.ApiRequest;
import jp.co.sample.reward.sdk.data.config.AppConfig;
import jp.co.velnelin.sdk.core.config.settings.AppEnvironment;
import jp.co.velnelin.sdk.core.util.ThemeColors;
import jp.co.velnelin.sdk.lib.util.Base64Icon;
import jp.co.velnelin.sdk.core.display.DeviceInfo;

/**
 * Uses webView, screenHeight, startUrl, isUserNavigating, configureWebView and afterSetContentView
 * from BaseWebActivity, and builds every view in onCreate with no layout resource.
 */
public class WebViewActivity extends BaseWebActivity {

    /**
     * Does nothing when there is no back history; otherwise it clears isUserNavigating before
     * goBack, so the flag is already false when this navigation's WebView callbacks run.
     */
    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (WebViewActivity.this.webView.canGoBack()) {
                WebViewActivity.this.isUserNavigating = false;
                WebViewActivity.this.webView.goBack();
            }
        }
    }

    /**
     * Finishes without calling setResult, so unless a result was set earlier the caller receives
     * RESULT_CANCELED, unlike the close-URL path in onPageFinished.
     */
    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            WebViewActivity.this.finish();
        }
    }

    /**
     * Mirrors BackClickListener for forward history: no history means no action and the flag is
     * left unchanged.
     */
    private class ForwardClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (WebViewActivity.this.webView.canGoForward()) {
                WebViewActivity.this.isUserNavigating = false;
                WebViewActivity.this.webView.goForward();
            }
        }
    }

    /**
     * Each override keeps the base client's behaviour and also drives the progress bar, title and
     * navigation buttons; error handling is forwarded only for reward-host pages.
     */
    private class PageWebViewClient extends BaseWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.INVISIBLE);
            titleView.setText(WebViewActivity.this.webView.getTitle());
            // Back and forward history can change with every finished page, so the button alpha is
            // recomputed here.
            updateNavigationButtons();

            if (closeUrls != null) {
                for (String closeUrl : closeUrls) {
                    if (closeUrl.equals(url)) {
                        // RESULT_OK lets the caller tell an automatic close on a matching URL
                        // apart from the close button, which sets no result.
                        setResult(RESULT_OK);
                        ApiRequest.notifyClose();
                        finish();
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Resetting to 0 before showing the bar keeps the previous page's 100% from flashing
            // before the first progress update.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Legacy error callback, still called on older platforms. Base handling runs only for
         * reward-host pages, but the bar is hidden for every error so it does not stay visible
         * after a failed load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (isRewardUrl(view)) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Newer error callback, with the same rule as the legacy one; both overloads are needed
         * because different platform levels call different ones.
         */
        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (isRewardUrl(view)) {
                super.onReceivedError(view, request, error);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * HTTP status errors such as 404 follow the same rule: base handling only for reward-host
         * pages, and the bar is always hidden.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (isRewardUrl(view)) {
                super.onReceivedHttpError(view, request, response);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // ステージング環境ではログインホストを本番ホストに置き換える
            if (AppConfig.getInstance().getEnvironment() == AppEnvironment.STG) {
                if (url.contains("stg.login.example")) {
                    view.stopLoading();
                    view.loadUrl(url.replace("stg.login.example", "login.example"));
                    return true;
                }
            }

            // Other URLs, and every URL outside the STG environment, fall through to the base
            // client's decision.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class ProgressChromeClient extends BaseChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs 0 to 100, which fits the ProgressBar's default maximum of 100. The
            // bar turns it into a drawable level, so 40 reveals 40% of the blue layer.
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Reload clears isUserNavigating before reloading, the same way as back and forward.
     */
    private class ReloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            isUserNavigating = false;
            webView.reload();
        }
    }

    /**
     * These views stay null until createButtonBar and createToolbar run in onCreate; the page
     * callbacks and updateNavigationButtons write to them.
     */
    private ImageButton backButton;
    /**
     * The list of URLs that, when a page finishes loading, close the activity with RESULT_OK; read
     * once in onCreate and null if the extra is missing.
     */
    private List<String> closeUrls;
    private ImageButton closeButton;
    private ImageButton forwardButton;
    private ProgressBar progressBar;
    private ImageButton reloadButton;
    private TextView titleView;

    private Drawable createProgressDrawable(Context context) {
        // Transparent track with a blue bar clipped horizontally by the progress level
        ShapeDrawable colorTransparentDrawable = new ShapeDrawable();
        colorTransparentDrawable.getPaint().setStyle(Paint.Style.FILL);
        colorTransparentDrawable.getPaint().setColor(DeviceInfo.getColor(context, android.R.color.transparent));

        ShapeDrawable colorBlueDrawable = new ShapeDrawable();
        colorBlueDrawable.getPaint().setStyle(Paint.Style.FILL);
        colorBlueDrawable.getPaint().setColor(DeviceInfo.getColor(context, android.R.color.holo_blue_bright));

        // Gravity.LEFT with HORIZONTAL clipping reveals the blue layer from the left edge in
        // proportion to its level (0 to 10000): a level of 2500 shows the left quarter.
        ClipDrawable clipDrawable = new ClipDrawable(colorBlueDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // The clip layer is drawn first and the fully transparent shape over it, so the empty part
        // of the track shows the bar's white background set in createProgressBar.
        return new LayerDrawable(new Drawable[]{clipDrawable, colorTransparentDrawable});
    }

    /**
     * Returns false while the WebView has no URL yet. Otherwise it is a substring test, so the
     * "rewardhost" value matches anywhere in the URL, not only in the host.
     */
    private boolean isRewardUrl(WebView view) {
        if (view.getUrl() != null) {
            return view.getUrl().contains(AppConfig.getInstance().getValue("rewardhost"));
        }
        return false;
    }

    /**
     * A determinate horizontal bar, full width and 2dp high. onPageStarted and onPageFinished
     * toggle its visibility afterwards.
     */
    private ProgressBar createProgressBar() {
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setBackgroundColor(Color.WHITE);
        bar.setIndeterminate(false);

        LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DeviceInfo.dpToPx(getResources(), 2));

        bar.setLayoutParams(barLayoutParams);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        // Set last so the two-layer drawable replaces the one from the horizontal style.
        bar.setProgressDrawable(createProgressDrawable(this));
        return bar;
    }

    /**
     * Besides returning the 44dp gray bottom bar, this assigns backButton, forwardButton and
     * reloadButton, which updateNavigationButtons relies on.
     */
    private LinearLayout createButtonBar() {
        LinearLayout buttonLayout = new LinearLayout(this);

        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DeviceInfo.dpToPx(getResources(), 44));
        buttonLayoutParam.gravity = Gravity.BOTTOM;

        buttonLayout.setLayoutParams(buttonLayoutParam);
        buttonLayout.setBackgroundColor(Color.GRAY);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Every bottom button is a 44dp square; at density 3 that is 132px.
        int buttonSize = DeviceInfo.dpToPx(getResources(), 44);

        backButton = new ImageButton(this);
        backButton.setOnClickListener(new BackClickListener());

        LinearLayout.LayoutParams backLayoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        backButton.setLayoutParams(backLayoutParams);

        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAAEwAAABMCAYAAADHl1ErAAAC0ElEQVR4Xu2c603FMAyFnQ3uCIzACIzACGwAGwATMAIjwGpMYGQplSwrfSTXcV7O3xu1zSfnXPvUTQAfWQRC1myfDA5MBAEiPgHALYTwm4oPBxapIOINAL4A4AUAPkMIHw5sR1IQkeC8UmTFKQ4sxQoRn2NUPYjfHRgHgoiPERTpVWo4MKISdeodAN5O/vAdGCISJIK16dQRs3WBxTThGwCkTjkwoVMEiEDt6ZQDYzq1bb/S2mSNLYmIlHRS8nlFp9aNsKhTBIrSBY0xZ4QhIukU/fNRZGmOuYDFfIp0ipczDmynnKFooqjKSRNyYY4fYRfKmVwoc4q+sF00ocwHLGG7OLBM28WBKZYzmjD7Fv0M20UTypgalmm7rAus0HZZD1gsZ6juIz+919Few1g5Q1l676MtMEXbxQp0G2BRpyiiSlxPKzip+9gCq2i7WEG0AWZgu8wD7OAtstUiNe9TL8KMbRdNKLaZfiPbZUxgDW2XsYB1Xs5owrxPw2KaUPoWWXMhVtcqA9ah7dI9MMrQfxTeJFstVOs+ZRFGdx+saG4PbHuCQWyZfoAxcLRNNfsYtBapeZ3yLbn3FJ1ay1rQ9IExfbvSM6q1EKvr1AEm9G2mPK0uMKFvuf2kVlGTcx8bYAyc/LIi52F7mGsLjOnb9u1ODxBynsEeGIu2s68uchZiNbcdMAbOohFOC2h7YKLMqtVqORcwkYbUaOadE9gAZVYfW/KgzNL6IGHuCOOr68xG6jvCBDhqJ2/d3TMOsE7KrPGAMXA5H4auo2FHK23wMmbcCEvom4WNNAcwtk33jk/wLXmyVWvZSHNFWCJ/07aR5gUm0hCt9tD5gSnbSOsAU7KR1gImbKSSMmtNYHfYSGsDE/p25VwLB8ag0SEgZyenODCZAJ90VTqwA7eXupHk23oHdlZkim4kB3YGjOVvVC38+SmbV4hdmOPnuF6AxKf8A6TvZ1y4XTGqAAAAAElFTkSuQmCC").getDrawable(this));
        buttonLayout.addView(backButton);

        forwardButton = new ImageButton(this);
        forwardButton.setOnClickListener(new ForwardClickListener());
        LinearLayout.LayoutParams forwardParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        // An 8dp left margin separates forward from back.
        forwardParams.setMargins(DeviceInfo.dpToPx(getResources(), 8), 0, 0, 0);
        forwardButton.setLayoutParams(forwardParams);
        forwardButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        forwardButton.setBackgroundColor(Color.TRANSPARENT);
        forwardButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAAEwAAABMCAYAAADHl1ErAAACeUlEQVR4Xu3c7VGEMBAG4E0FtqYlWIIV6HVwdmAJlmAJV4IlXAc4r2dOnBsJgd1kP8JfOGZ4hCX7kphobFUCqerocTAtgk3TdE9E55TSx7C6CJTAXojomYjeiOgppXSODrcWDE7Aek0pATHsVgOWkT5/7rb3iGpbwLIT6hoe01MkuD1g2elIRIco9Y0DLNc3oAHP9cYFNq9vj56HIdxg8/oGOLwgXG1SYBnpQERHT/VNGizXN7xNMfg1v7UAy0gYfgDOdJvVEizD4U7DG9VkfesBdm2zLNa3XmDzYQjuNjP1rTeYuTZLC9i8vqmOkbSBXeub1hhJI5jqGEkzmMo2ywKYqhjJEpiKGMkaWPcYySpYhsN3BQxDmrVZ1sGax0hewJrFSJ7A5sMQ9KciMZJHMNEYyTOYSIzkHYy9zYoCxhYjRQPbHSNFBdscI0UG29RmDbDfL6UYtxW/1g+w20/Li7ORBtgtGGZaPvzXKQywv2DFuSAD7AK2OiaKDlY93yMqGOrUphmTEcF2zcmNBLZqnFWawBYBDHk/27xbz2AiK1e8gomtjfIGJr46xQtYs/VP1sG+61TLqZ+WwbpMLrYIVt3OlMZWNfstgeHx675AwgpYMXapuUv2HKsdbHXssgeh5rdawVjbmRqQ0rHawDbHLqUL5dqvCWxX7MIFUjqPBjCW2KV0oVz7e4I1a2e4sHCeHmAisQsnytK5WoOJxS7ewMRjFy9gqFOm1kOW4KUeyeaxS+lCufZLgKlrZ7iwuN+SXWMXThTpt6SK2MUKmJrYRTuYqXaGE7O26KuNXThROGqY+thFE9hdpP9AV4JffCRLP464f4BV/tW/AOQUslzVWXEaAAAAAElFTkSuQmCC").getDrawable(this));
        buttonLayout.addView(forwardButton);

        // A zero-size Space with weight 1 absorbs all leftover width, which pushes reload to the
        // right end. On a 1080px-wide screen at density 3: 1080 - (132 + 24 + 132) - 132 = 660px
        // of space.
        View spaceView = new Space(this);
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, 0);
        spaceParams.weight = 1.0f;
        spaceView.setLayoutParams(spaceParams);
        buttonLayout.addView(spaceView);

        reloadButton = new ImageButton(this);
        reloadButton.setOnClickListener(new ReloadClickListener());

        LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        reloadParams.gravity = Gravity.RIGHT;

        reloadButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        reloadButton.setBackgroundColor(Color.TRANSPARENT);
        reloadButton.setLayoutParams(reloadParams);
        reloadButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAAFQAAABUCAYAAAAcaxDBAAAGb0lEQVR4Xu2diZEVNxCGpQy8EQAR4I3A3ghsIsAbgSECmwiACMAR2I7AEIFxBIYIjCNo6p+SBs286UPHvDlVtbULb85PfanV0vPubE0J+KZXK7wYEX3rnMPPQ+fcd+Ey+Pc3wiXfhc8+OOc+Oec+eO/j/xU+Sf1piwAlIoD7McD7XgGX+5aA+t4594f3HrCv2q4GlIggbYD4c5DGa7zoR4B1zr323uPv2dvsQIM0/hJgSio898tCcl/MbRZmA5qA/GluUpnXnxVsc6BBtSGRzzJf9NqHA+x9a1PQFCgRwUa+qXQyn+GxnXP4/Q9D+UGICODc8FPTYAZ+rblAem4ToEEqARJAc1t0HPDMCH2ynEe4N0IsRAs/FDo8dCCktToqqAYaYsjfMyUF0H5zzr3NBaj1VmU0AahvtXtIn1cBJSI4HEimtc3qEMYPUegY0cn31hcaH1cMlIhgd+B8LO2qIBuAxfM+8d7Djme1IqBEBKm0hENQ7efeewTXi7dgnl4Ge6s9D+zpXS7UbKAZMF+FQDq7l7U3rf2ciBDSQbu0gUY21CygRITe1eJLAIRxX4VUcvCDtELTECFIDZHHrbUTzUCNDqhZ+GF9gZrjMsI9s6MyAQ29+bfWkyU2pwZIq3ONZsw0AFCBhl78V7E32bamFYxW1zFChZMSc64WoAjapRHQ5mHGTjFAhX94JHl+EWjwhnBEXNsNzAyoSFw/4YCwQA2qjt66bT10bKXCNdchIvgLyfuzqi8B1YJ3jCRWHRqVQjUI00fv/aOp608CNXj1V97756UPvIXzQioS/oNrk16fA/qXMDzDcBKqvroRUOuOIiLJIU86qAugRIS8IoByTQ0dWr/YUtczqP6FlE4BlWznO+/93VIvuMR9lUjnwpYOgIb8IYJ4riEGy8qoLwGh9T2JCEy4qZZBUnoMFIkPLu40j2dbv9DS11PyGAOtHQOVeuIwtnPcgQZb2mtuD1QJlbJSWEtL1Bz3V1KXSKIj/+tSoNKURn/CHA+7hWsq/qVX+xSoFHse0hlNqL40JL1BbJ4CJUZSDq/ukYui9p2P6YAqwbwpsboFta19RgunCFQKlw7r3ac6gIg4Te7saATKjo6892oSurbnt3Q+EXG+phs1RaDcQaf9HPW2ZEchfBHof8yc0eHG7pq2KBUztxEoZxdOh3QpoVI2rrehJ1BNNMPniqe/82GcCpWfaqeEXkoo5pq4GoV7AJVFeAVrf4zCc7XDhNDpxQm0oBs0oLIIV1b0Fjzvqk9RTWQYep5OydiNqok8gRpJWr28AvSw0x4cZmU6pI9DuTzfOVK6DJukRPyNNpb/7L2/yVOKfR8tFT+kY3mJ+pmtT2REmFIepO9Q/8nV8VQvhtqLzCrzSp2/iSqPSXyuwOF0TF89vLTQrRO8dE6Jm5M/7ehXoFLxWGcaU6BSTdPhp0GUEVJf45QClezo4dVeiT97PilQrCrj0nhqsf5eHI8Q0Et1C30197i2SVL7w1aPKOP3QUnjGKiUG2Xryg8gnZKgDcrjpwpupQq8w0mpoaJ7MPCZAirFWgNbGqZU/2+5Z8fapF2Yh8ejXjhrbtECN62Mi6BsD9tbxJW84kKotQHKeR7DSpCLcJIDKpXm4JkgqXGt+S4zUoYi28n3lhZ+SbY07ei9AtXWuE4mjSSgUqA/0Jy91T8Z1riyC9/EQjBl4VMPdU9ADV5dXPgmSShmQ637MXXVuzkGf43HhnUGGBFJe5GIeQ3OKeVsIQQ2m0+eGGGqa1yn4lDNGE8J16aBGmGaSjs5CUVwj214rBv1bTarb4Rp3htAc0oA+9SwcdQmi8oM3jzG3NBA00aDpnLv4PkgsUieTLVNAc3YXgjvmqV9JqCRoLA532YS0Jl7nGbBBKcsoBNgEfwjxFj9aCkIA/IPnJalmgebicxa9taXRUATsICJcf9jaaeYJWPOgi0vAdNsM8fvVgV0SVDavYNqw6Hm7LoLx4PpjOI9AXYDNDiauG1wNEUa9/RzqDfUvGrEt0mgIeoADAyPH4ff2i6LHNymu0muGmiyhTviYW2vzxxpjMc2kcr0xmsHqm3GVQIR52BDQKi3KVjPucnagXKl6jnvmB47+17QRwAKGxm/YKW5RG4qbFK295GkNEL889r7861dQq3TMIgbIX34qotFvkcp9u6qgeIhw0hnvMU7AHbBt7bjbKmxLT3vC6GcHcEhb8NyAAAAAElFTkSuQmCC").getDrawable(this));
        buttonLayout.addView(reloadButton);

        return buttonLayout;
    }

    /**
     * reloadAlpha holds the back button's alpha, which depends on canGoBack; forward depends on
     * canGoForward. 1.0 means available and 0.5 means dimmed. The buttons stay clickable either
     * way, since their listeners check history themselves. The reload button's alpha is not
     * changed here.
     */
    private void updateNavigationButtons() {
        float reloadAlpha = 0.5f;
        float forwardAlpha = this.webView.canGoForward() ? 1.0f : 0.5f;

        if (this.webView.canGoBack()) {
            reloadAlpha = 1.0f;
        }

        forwardButton.setAlpha(forwardAlpha);
        backButton.setAlpha(reloadAlpha);
    }

    /**
     * Lays out the close button on the left, the title in the middle and an empty 44dp view on the
     * right. It assigns closeButton and titleView, which onPageFinished writes to.
     */
    protected LinearLayout createToolbar() {
        LinearLayout toolbarLayout = new LinearLayout(this);
        toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
        toolbarLayout.setBackgroundColor(Color.WHITE);
        toolbarLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        );

        closeButton = new ImageButton(this);
        int toolbarButtonSize = DeviceInfo.dpToPx(getResources(), 44);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(toolbarButtonSize, toolbarButtonSize);

        closeButton.setLayoutParams(closeParams);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        closeButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAADbUlEQVR4Xu2bWetOURSHn785Y1zzCdxIJIQkMss8ZZ4yD0kSMibJkCFTMoZCZjImUxJ3PgL3ZpmiX2112p1c7WFx3n35XrxnP89Za+991lmnjoqPuorzUxNQi4CKG6ilwD8QAEOBA0A9YA5wOeScrUfAaOAMUN9BvwHaVkXAKAffoAD8GmhXBQEjHXzDAuxPQBFx8X8XMBw4CzTy4CcDp0PC67+srQFa8M6VwE8FToWGtyZgMHChBH46cCIGvCUBA11u+2E/EzgWC96KgAHAJe/O/wJmAEdjwlsQ0N/BNy6ACn4WcCQ2fG4B/dyprokHr9Pe4RTwOQX0dXe+qQc/FziYCj6XgD7AFcCHnw/sTwmfQ0Bv4FoJ/EJgX2r41AJ6ATdK4BcDe3LApxTQE7jpwev6S4FdueBTCejh4Jt5oMuAnTnhUwjo7uBbeKDLge254WML6ObgW3qgK4BtFuBjCujq4Ft5oCuBrVbgYwnoAtwCfPhVwBZL8DEEdAbulMCvATZZgw8toBNwtwR+HbDeInxIAR0dfGsPVOASYHaEKIl1AO4BbTzKjcBas+RuYiEEvALae6CbgdXW4UOlwAegeQH2G6AzwMuqCNAKv8GDfQvomf+FdQkhUkCM2t91yCmOd4CqPs8tSwglQIzKex12fAmq+z2zKiGkADFq5fcXP0WCyt5PLUoILUCM2vv97e+9k/DEmoQYAsQoAf7pT7uFIuGxJQmxBIhRqaCUKI6PTsIjKxJiChCjFkUtjsXxyUl4aEFCbAFi1PboPwZ/BgYBD3JLSCFAjKoC+YUQSRgC3M8pIZUAMaoO6JfCJGGYe5LM4iGlAAGqEuwXQyVBXSG3cxhILUCMS4AdXnfKFydBpbSkI4cAAS5yL0SK1//qJOgFSrKRS4AAFwC7vUjQo/QI4HoqAzkFiHEesLdEgnoEr6aQkFuAGNUQodfixbkoEsaEbostE2pBgOalZqhDJRLGhW6M9CVYEaB5qR1OrTFqiv4zFAkTXPtclIywJECA05yEP83R+u27k3A+hgFrAsQ4xXWIFSX8cBLURRp0WBQgwEmuR7AoQc3SY0Ong1UBkjAROF74VkC/Vep7AQGPB04WJFTme4FinutQpMOSFsPZru8g2DpgOQWCQf7tj2oCkmg2fJFaBBi+OUmmVvkI+A2PLYxBBCWd3AAAAABJRU5ErkJggg==").getDrawable(this));
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new CloseClickListener());
        toolbarLayout.addView(closeButton);

        this.titleView = new TextView(this);
        this.titleView.setTextColor(ThemeColors.getTitleColor());
        // One line with an end ellipsis keeps long page titles inside the fixed title width.
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setMaxLines(1);
        this.titleView.setGravity(Gravity.CENTER);

        // The title gets the screen width minus two button widths. At 1080px and density 3: 1080 -
        // 2*132 = 816px, which centers the text between the close button and the empty view on the
        // right.
        int titleWidth = DeviceInfo.getScreenWidth(this) - toolbarButtonSize*2;
        LinearLayoutCompat.LayoutParams titleParams = new LinearLayoutCompat.LayoutParams(
                titleWidth,
                toolbarButtonSize);

        titleView.setLayoutParams(titleParams);
        toolbarLayout.addView(titleView);

        // An empty view the size of the close button balances the row, so centered title text sits
        // in the middle of the screen.
        View view = new View(this);
        new LinearLayout.LayoutParams(toolbarButtonSize, toolbarButtonSize).gravity = Gravity.RIGHT;
        view.setLayoutParams(new LinearLayout.LayoutParams(toolbarButtonSize, toolbarButtonSize));
        toolbarLayout.addView(view);
        return toolbarLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any page loads, so the first onPageFinished can already match a close URL.
        this.closeUrls = getIntent().getStringArrayListExtra("closeurls");

        LinearLayout activityLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        activityLayout.setBackgroundColor(Color.WHITE);
        activityLayout.setLayoutParams(layoutParam);
        activityLayout.setOrientation(LinearLayout.VERTICAL);

        // Must run before setContentView; requesting a window feature after content has been added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout toolbar = createToolbar();
        activityLayout.addView(toolbar);

        // A 1px (not dp) gray divider between the top bar and the progress bar.
        View view = new View(this);
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewLayoutParams.height = 1;
        view.setLayoutParams(viewLayoutParams);

        view.setBackgroundColor(Color.GRAY);
        activityLayout.addView(view);
        this.progressBar = createProgressBar();
        activityLayout.addView(progressBar);

        this.webView = new WebView(this);
        this.webView.setBackgroundColor(Color.WHITE);
        // configureWebView runs before the clients are attached and before any load.
        configureWebView();

        // Both clients are set before loadUrl so that the first page's callbacks already update
        // the progress bar, title and buttons.
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.setWebChromeClient(new ProgressChromeClient());

        // 90dp is the 44dp top bar plus the 2dp progress bar plus the 44dp bottom bar, and the
        // extra 1 is the divider. At density 3 with screenHeight 1920: 1920 - 270 - 1 = 1649px.
        // This first value does not yet remove the status bar.
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                this.screenHeight - DeviceInfo.dpToPx(this.getResources(), 90) - 1));
        // Posted so it runs after the window is attached. Only then does
        // getWindowVisibleDisplayFrame report a real top inset, used here as the status bar
        // height. The height is recomputed with that inset removed, e.g. 1920 - 50 - 180 - 1 = 1689px.
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;
                webView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        screenHeight - statusBarHeight - DeviceInfo.dpToPx(getResources(), 90) - 1));
            }
        });
        // Set after configureWebView, so DOM storage is on whatever that method configures.
        this.webView.getSettings().setDomStorageEnabled(true);
        activityLayout.addView(this.webView);
        // The order of addView calls sets the vertical order: top bar, divider, progress bar,
        // WebView, bottom bar.
        activityLayout.addView(createButtonBar());
        setContentView(activityLayout);

        // Called only after the view tree has been set as content.
        afterSetContentView();

        //If not recreated after killed, load the url
        if (savedInstanceState == null || (savedInstanceState != null && savedInstanceState.isEmpty())) {
            // An empty saved bundle counts as a fresh start; startUrl comes from BaseWebActivity.
            this.webView.loadUrl(this.startUrl);
        }

    }

}
