/*
 * Shows a reward web page in a WebView under a toolbar built in code with back, settings and close
 * buttons, a title, and a thin progress bar. onCreate builds the view tree, attaches the nested
 * WebViewClient and WebChromeClient, and loads startUrl only on a fresh start. From then on, page
 * events drive the toolbar. onPageStarted resets the progress bar and back button,
 * onProgressChanged advances the bar, and onPageFinished or any error callback hides the bar and
 * recomputes the buttons and title from the current URL using UrlUtils rules. The home and
 * settings URLs are built from host, port and path values read from AppConfig. The toolbar views
 * are created inside onCreate, so every update method assumes onCreate has already run.
 */
package jp.co.velnelin.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.TextView;
import jp.co.velnelin.sdk.core.ui.bridge.JavascriptBridge;
import jp.co.sample.reward.sdk.client.ApiClient;
import jp.co.sample.reward.sdk.data.config.AppConfig;
import jp.co.velnelin.sdk.core.config.settings.AppEnvironment;
import jp.co.sample.reward.sdk.error.UrlFormatException;
import jp.co.velnelin.sdk.core.util.ThemeColors;
import jp.co.velnelin.sdk.core.util.UrlUtils;
import jp.co.velnelin.sdk.core.net.url.UrlBuilder;
import jp.co.velnelin.sdk.core.display.Base64Icon;
import jp.co.velnelin.sdk.core.display.DeviceInfo;

public class RewardActivity extends BaseWebActivity
{
    /**
     * Horizontal bar, 2 dp high, that is visible while a page loads; its look comes from
     * createProgressDrawable.
     */
    private ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ImageButton settingsButton;
    private TextView titleView;

    /**
     * Builds the bar's drawable from two layers: a bright blue fill wrapped in a ClipDrawable, and
     * a transparent fill. A ClipDrawable shows only the share of its width given by its level,
     * which runs from 0 to 10000.
     */
    private Drawable createProgressDrawable(Context context)
    {
        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.getPaint().setStyle(Paint.Style.FILL);
        backgroundDrawable.getPaint().setColor(DeviceInfo.getColor(context, android.R.color.transparent));

        ShapeDrawable progressDrawable = new ShapeDrawable();
        progressDrawable.getPaint().setStyle(Paint.Style.FILL);
        progressDrawable.getPaint().setColor(DeviceInfo.getColor(context, android.R.color.holo_blue_bright));

        // LEFT gravity with HORIZONTAL clipping makes the blue grow from the left edge. At
        // progress 40 of the default maximum 100, the level is 4000 and 40% of the width is blue.
        ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // LayerDrawable draws its layers in array order, so the transparent layer is drawn over
        // the blue one; because it is transparent, the blue part stays visible.
        return new LayerDrawable(new Drawable[]{clipDrawable, backgroundDrawable});
    }

    /**
     * Makes a square toolbar button of the given pixel size with a transparent background;
     * FIT_CENTER scales the icon to fit inside the square while keeping its aspect ratio.
     */
    private ImageButton createNavButton(int size)
    {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        button.setLayoutParams(layoutParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);

        return button;
    }

    private ProgressBar createProgressBar()
    {
        // The horizontal style combined with setIndeterminate(false) gives a determinate bar that
        // setProgress can fill from 0 to 100.
        ProgressBar pBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pBar.setBackgroundColor(Color.WHITE);
        pBar.setIndeterminate(false);
        // Full width and a height of 2 dp converted to pixels. The 44 dp toolbar plus this 2 dp
        // make up the 46 dp that onCreate subtracts later when sizing the WebView.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceInfo.dpToPx(getResources(), 2));
        pBar.setLayoutParams(layoutParams);
        pBar.setVisibility(ViewGroup.VISIBLE);
        pBar.setProgress(0);
        pBar.setProgressDrawable(createProgressDrawable(this));

        return pBar;
    }

    /**
     * Builds the home URL from the AppConfig keys "rewardhost", "rewardapiport" and "rewardhome",
     * then loads it in the WebView. Both the back key and the back button call this for pages that
     * UrlUtils marks as returning home.
     */
    private void loadHomePage()
    {
        String url = null;

        try
        {
            UrlBuilder b = new UrlBuilder().
                    host(AppConfig.getInstance().getString("rewardhost")).
                    port(AppConfig.getInstance().getString("rewardapiport")).
                    path(AppConfig.getInstance().getString("rewardhome"));

            url = b.build();
        }
        catch (UrlFormatException ufe)
        {
            Log.w("ExampleSdk", "Home URL is invalid");
        }

        webView.loadUrl(url);
    }

    /**
     * Plain substring test of the WebView's current URL against the configured reward host, so the
     * host text appearing anywhere in the URL counts as a match. A null URL, as before any page
     * has loaded, returns false.
     */
    private boolean isRewardPage(WebView webView)
    {
        if (webView.getUrl() != null)
        {
            return webView.getUrl().contains(AppConfig.getInstance().getString("rewardhost"));
        }

        return false;
    }

    /**
     * Used when a page starts loading, where only URL rules decide. The button is hidden on pages
     * that hide the close button or block back navigation. INVISIBLE keeps the button's slot, so
     * the title and the other buttons do not shift sideways.
     */
    private void updateBackButtonForUrl(String url)
    {
        boolean backButtonShouldBeHidden = UrlUtils.hidesCloseButton(url) || UrlUtils.blocksBackNavigation(url);
        int visibility = View.VISIBLE;

        if (backButtonShouldBeHidden)
        {
            visibility = View.INVISIBLE;
        }

        backButton.setVisibility(visibility);
    }

    /**
     * Used after a load finishes or fails. This is the same rule as updateBackButtonForUrl, plus
     * the button is hidden when the WebView has no history to go back to.
     */
    private void updateBackButtonState(boolean canGoBack, String url)
    {
        boolean backButtonShouldBeHidden = !canGoBack || UrlUtils.hidesCloseButton(url) || UrlUtils.blocksBackNavigation(url);
        int visibility = View.VISIBLE;

        if (backButtonShouldBeHidden)
        {
            visibility = View.INVISIBLE;
        }

        backButton.setVisibility(visibility);
    }

    /**
     * The close button is hidden only on pages where UrlUtils.hidesCloseButton is true; INVISIBLE
     * keeps its toolbar slot.
     */
    private void updateCloseButton(String url)
    {
        boolean closeButtonShouldBeHidden = UrlUtils.hidesCloseButton(url);
        int visibility = View.VISIBLE;

        if (closeButtonShouldBeHidden)
        {
            visibility = View.INVISIBLE;
        }

        closeButton.setVisibility(visibility);
    }

    private void updateSettingsButton(String url)
    {
        // The button is shown only when showsSettingsButton is true and the page is not point
        // history, not settings, not a returns-home page, and not a page that hides the close
        // button. In every other case it stays INVISIBLE.
        boolean settingsButtonShouldBeVisible =
                !UrlUtils.isPointHistoryPage(url) &&
                !UrlUtils.isSettingPage(url) &&
                !UrlUtils.returnsToHome(url) &&
                !UrlUtils.hidesCloseButton(url) &&
                UrlUtils.showsSettingsButton(url);
        int visibility = View.INVISIBLE;

        if (settingsButtonShouldBeVisible)
        {
            visibility = View.VISIBLE;
        }

        settingsButton.setVisibility(visibility);
    }

    /**
     * Settings and point-history pages get fixed titles from AppConfig. Every other page shows the
     * title the WebView reports for it.
     */
    private void updateTitle(String url, String currentTitle)
    {
        if (UrlUtils.isSettingPage(url))
        {
            titleView.setText(AppConfig.getInstance().getString("rewardsettingtitle"));
        }
        else if (UrlUtils.isPointHistoryPage(url))
        {
            titleView.setText(AppConfig.getInstance().getString("rewardpointhistorytitle"));
        }
        else
        {
            titleView.setText(currentTitle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 101 with RESULT_OK is handled. Any other code or result gets nothing
        // beyond the super call.
        switch(requestCode)
        {
            case 101:
                if (resultCode == Activity.RESULT_OK)
                {
                    // needsReload is cleared and syncSession runs before the reload, so the
                    // reloaded page is fetched only after the session sync.
                    needsReload = false;
                    syncSession();
                    this.webView.reload();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams layoutLp;
        LinearLayout linearLayout = new LinearLayout(this);
        layoutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setLayoutParams(layoutLp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Requesting a window feature has to happen before setContentView, which is called later
        // in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        linearLayout.addView(createToolbar());

        // A 1-pixel gray divider between the toolbar and the progress bar; the WRAP_CONTENT height
        // is replaced with 1 px on the next line.
        View overflowView = new View(this);
        layoutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutLp.height = 1;
        overflowView.setLayoutParams(layoutLp);
        overflowView.setBackgroundColor(Color.GRAY);
        linearLayout.addView(overflowView);

        progressBar = createProgressBar();
        linearLayout.addView(progressBar);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        setupWebSettings();
        webView.setWebViewClient(new RewardWebViewClient());
        webView.setWebChromeClient(new RewardWebChromeClient());
        // First estimate of the WebView height before layout: the screen height minus 90 dp minus
        // the 1 px divider. The posted runnable below replaces it.
        layoutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                screenHeight - DeviceInfo.dpToPx(getResources(), 90) - 1);

        webView.setLayoutParams(layoutLp);
        // The runnable runs after the view is attached, when the window's visible frame is known.
        // Its top edge gives the status bar height. The new height is the screen height minus the
        // status bar minus 46 dp (44 dp toolbar plus 2 dp bar). For example, with 1920 px, a 72 px
        // status bar and density 3, the height is 1920 - 72 - 138 = 1710 px.
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int statusBarHeight = r.top;
                LinearLayout.LayoutParams fittedLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        screenHeight - statusBarHeight - DeviceInfo.dpToPx(getResources(), 46));
                webView.setLayoutParams(fittedLayoutParams);
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        setupWebSettings();
        // Passing true also deletes the disk cache, so each launch fetches page resources fresh.
        webView.clearCache(true);

        webView.setWebViewClient(new RewardWebViewClient());
        webView.setWebChromeClient(new RewardWebChromeClient());
        // Page scripts see the bridge as a global object named after the class's simple name,
        // "JavascriptBridge".
        webView.addJavascriptInterface(new JavascriptBridge(this), JavascriptBridge.class.getSimpleName());
        linearLayout.addView(webView);
        setContentView(linearLayout);
        // The session is synced before the first load, so the start page is requested after it.
        syncSession();

        // startUrl is loaded only on a fresh start or with an empty bundle. Otherwise
        // onRestoreInstanceState brings back the WebView's saved history instead.
        if (savedInstanceState == null || (savedInstanceState != null && savedInstanceState.isEmpty()))
        {
            webView.loadUrl(startUrl);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Deactivates the ApiClient singleton when this screen is destroyed, passing null for both
        // of the other arguments.
        ApiClient.getInstance().setActive(false, null, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The returns-home check comes first, so such pages go home even when history exists. Next
        // comes the history step, skipped on pages that block back navigation. If neither applies,
        // the key falls through to the default handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null)
        {
            String url = webView.getUrl();

            if (UrlUtils.returnsToHome(url))
            {
                loadHomePage();
                return true;
            }

            if (webView.canGoBack() && !UrlUtils.blocksBackNavigation(url))
            {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restores from the bundle only while savedState is null. Both the activity state and the
        // WebView's back/forward list are restored.
        if (savedState == null)
        {
            super.onRestoreInstanceState(savedInstanceState);
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Mirrors onRestoreInstanceState: writes to the bundle only while savedState is null, so
        // the two stay paired.
        if (savedState == null)
        {
            super.onSaveInstanceState(outState);
            webView.saveState(outState);
        }
    }

    /**
     * Builds a horizontal row of back button, spacer, title, settings button, close button and
     * spacer, each 44 dp high. It also assigns the button and title fields that the update methods
     * later change.
     */
    protected LinearLayout createToolbar()
    {
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setLayoutParams(new LinearLayoutCompat.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // 44 dp in pixels, used for the size of every button and spacer. At density 3 this is 132
        // px.
        int navButtonSize = DeviceInfo.dpToPx(getResources(), 44);

        // Back button
        backButton = createNavButton(navButtonSize);

        // Screens denser than 2.0 get the first embedded image, and all others get the second; the
        // close button below uses the same threshold.
        if (DeviceInfo.getDensity(getResources()) > 2.0)
        {
            backButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAADbUlEQVR4Xu2bWetOURSHn785Y1zzCdxIJIQkMss8ZZ4yD0kSMibJkCFTMoZCZjImUxJ3PgL3ZpmiX2112p1c7WFx3n35XrxnP89Za+991lmnjoqPuorzUxNQi4CKG6ilwD8QAEOBA0A9YA5wOeScrUfAaOAMUN9BvwHaVkXAKAffoAD8GmhXBQEjHXzDAuxPQBFx8X8XMBw4CzTy4CcDp0PC67+srQFa8M6VwE8FToWGtyZgMHChBH46cCIGvCUBA11u+2E/EzgWC96KgAHAJe/O/wJmAEdjwlsQ0N/BNy6ACn4WcCQ2fG4B/dyprokHr9Pe4RTwOQX0dXe+qQc/FziYCj6XgD7AFcCHnw/sTwmfQ0Bv4FoJ/EJgX2r41AJ6ATdK4BcDe3LApxTQE7jpwev6S4FdueBTCejh4Jt5oMuAnTnhUwjo7uBbeKDLge254WML6ObgW3qgK4BtFuBjCujq4Ft5oCuBrVbgYwnoAtwCfPhVwBZL8DEEdAbulMCvATZZgw8toBNwtwR+HbDeInxIAR0dfGsPVOASYHaEKIl1AO4BbTzKjcBas+RuYiEEvALae6CbgdXW4UOlwAegeQH2G6AzwMuqCNAKv8GDfQvomf+FdQkhUkCM2t91yCmOd4CqPs8tSwglQIzKex12fAmq+z2zKiGkADFq5fcXP0WCyt5PLUoILUCM2vv97e+9k/DEmoQYAsQoAf7pT7uFIuGxJQmxBIhRqaCUKI6PTsIjKxJiChCjFkUtjsXxyUl4aEFCbAFi1PboPwZ/BgYBD3JLSCFAjKoC+YUQSRgC3M8pIZUAMaoO6JfCJGGYe5LM4iGlAAGqEuwXQyVBXSG3cxhILUCMS4AdXnfKFydBpbSkI4cAAS5yL0SK1//qJOgFSrKRS4AAFwC7vUjQo/QI4HoqAzkFiHEesLdEgnoEr6aQkFuAGNUQodfixbkoEsaEbostE2pBgOalZqhDJRLGhW6M9CVYEaB5qR1OrTFqiv4zFAkTXPtclIywJECA05yEP83R+u27k3A+hgFrAsQ4xXWIFSX8cBLURRp0WBQgwEmuR7AoQc3SY0Ong1UBkjAROF74VkC/Vep7AQGPB04WJFTme4FinutQpMOSFsPZru8g2DpgOQWCQf7tj2oCkmg2fJFaBBi+OUmmVvkI+A2PLYxBBCWd3AAAAABJRU5ErkJggg==").toDrawable(this));
        }
        else
        {
            backButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABoElEQVRYR93XuWsXQRjG8U96RUWNB1HjhUehIQeiWBhECfl/vTAkVUREUQko3okXxhjxaMRKXnhT2M3ODvmh22wzy/c7zzMzzA4Z8DM0YL7/TmA3ruE3Lpak2zKBgM/hDB5gcjMFdiX8LJ5gGp83S2BnwsfwNOGrJfAY07eCHQkfxzNcwqdSeF+B7QmfwPOc+ccu8D4C2xIeC+1Fwj90hdcKBPw2pvAy4e9r4DUCAb+Fc3iVnVfDuwoE/AbO43XC39XOfOO70l2wFTdxAW8S/rYvvDSBLTnzOFpXEr7cAl4qEJ1fRcw49nkk0OwpqSC22THcwQx+NqMXnoRHsICDWMQsfrSSKEkgWIdT4lAmERLfW0iUCgRrNCXifTfr6C3RRSAkIoGoIxK5l4uzl0RXgZCItRASsTbu4wq+1dZRIxCsAylxNG8/sU2/1kjUCgRrBPM4joeZxHpXiT4CwdqfEifwKCW+dJHoKxCsfSlxEo9TYq1UooVAsPamxCks4TKKJFoJhMSelDg9iGv5RuLDuI5fg/gxKa39r3EtK/g3Bf4AQ+dKIVIobJgAAAAASUVORK5CYII=").toDrawable(this));
        }

        backButton.setOnClickListener(new BackClickListener());

        toolbar.addView(backButton);

        // Middle space
        View space = new View(this);
        LinearLayout.LayoutParams layoutLp = new LinearLayout.LayoutParams(navButtonSize, navButtonSize);
        space.setLayoutParams(layoutLp);
        space.setBackgroundColor(Color.TRANSPARENT);

        toolbar.addView(space);

        // Title text
        titleView = new TextView(this);
        // Shows a single line in the theme's title color, centered, and ends long titles with an
        // ellipsis.
        titleView.setTextColor(ThemeColors.getTitleColor());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        titleView.setGravity(Gravity.CENTER);
        // Width is the screen width minus four button widths. For example, a 1080 px screen at
        // density 3 gives 1080 - 4 * 132 = 552 px.
        titleView.setLayoutParams(new LinearLayoutCompat.LayoutParams(DeviceInfo.getScreenWidth(this) - (navButtonSize * 4), navButtonSize));

        toolbar.addView(titleView);

        // Settings button
        settingsButton = createNavButton(navButtonSize);
        // The settings button uses one image at every density, unlike the back and close buttons.
        settingsButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAADYAAAA2CAYAAACMRWrdAAAE10lEQVRoQ92aj5GMQRDF+zIgAyJABmRABIgAESACRIAIyAARkAEZIALqt/W16uvr6e7Z3dlTN1VKlZ1vpl+//vNmxplc0XF2RXHJamDXROT2wHk/RIQ/S8ZqYF8TYL9E5M4qcCuBPRKRtwUd70Tk8QrKVgL7LiI3NqO/iQgMMXx43lzB2ipg90Xkg2HCG29BL2FtFph6+3MRPoACHCMy3IYpTAJcGfVL6578DvOtMQOM6vZpCyU2+Sgi70XEg8SQn2b3e8EcfmYOcxnkGQ6wg/2ebA7SeW12u8AsKO8xSvabzTAMeC4iMMLgN9iIxisReWrmAQ4n8S2ARm2iBa4DLANVhcVLEXkxmERhIdf2GSW4ClgECs8Sig9NHkXGdfqUZS1aAwaJBv4mDSyLKbgKmM2DKBfwOqEDSC3tNjRHBcGCuLt9r+HLbxgN21aZEOYe3Ch/S0lly3IWVhiDgVOVy1Gk1c/2PM8ijKFmdAx7YMUYykE9STjgocsc5CvFiYEDkGThqIB5D7FQu5cs8ICNoGci8npfYHxHXBNmGvtLtF3DCV57Xk+aeplj7FfJo4ZNR5ky5eAqFNWiQ7Qd1ZKQ1lKtBaaSZdYb0ynRBWb7TbeIEL4kuoaxpw2A9CjypGoLrAFjOkq7ywnbSu2k3eZXjdeCpBiRt1lRohVgQ6YtzzkuAxY130qJs7htEboZRsP0bxG5tbGoRjKHdWklGTi/LushwhHjFxiPgEG7qmofPpVGQ9TClgVEWY5OAMzVnsT8tC9tyibSlnrSIKz/OcYCI0ExapQTgMLI7Nxkw4VNYCHLH1/Co+OLdS4VGmeMlD/s7bSsBeZ1IQvO6L6Zw6M11h9fRsccXyXRp+xpQ5o5O/1ogf0xX4JcVXW3CdlTM5UOdjvDH19m70AAB4sqwlNg3WppDbcNdKi6B0jtNd3styx5Ye8RY6cGdohT/mtgJ2OMChhd1GQ5Y/vMITmWiltnQHRIvZBjWVWkmFT37L4qdq+vbdGpehm4qIKU/dGFz+5oZXMJ9Hhdq4tnhyZLj8gA+tvfqo/ZgyP7VX2M1hCVeG1NVGJICI8teGN0UVMpD3/EoTmzmb8zxHkYqZeq2FKJay+E1fF64bMDpKPSigrSdvqqz0QC2N6FRE9LHZVic5io0V4bRlC3rM9c6uC0zkuL9fiDQnr5Js78cwz5vOkCs7lQhYzugTEoAlj3soc5sKQ3yJVCOcl5bKaUq8FeWM++ZnrGqiLTuvPw3qpyrPL+vr/bHCvbQicUbZ8hronvyxietVRTVsCmFjsB2raTK2D2RJw9CZ0A026LdlpUwKzqzooGVY8Sr8f06tYpcgRG84eqO7qa84+KwyIyAyySPIQqms3KHAXnX0siMCPdR3Twvb2oiV5bhv2sAnbI+xhAqgpqIyICrk76skkw2w/Tkl8BYzPAUWpHFyhqkP3vDvpvmbaMXjQJwdFlkgV+lD7GglEY6EYaNip0rUrJ7iH9kxBhxVrRfeYUKCZ3GNNFPbjsMNq5Oe7MUREOi+xfMtVR96MSrpUrK/GWjahN+OPNzKm51VpmGGstuE2qtN3Uk9DMxocw1t0nusOPvt3nuq20YRVjbNz5fxzdI1AJxE9YCYy9suekzgvLNKBThOLeRh3jw9WMHcPGvdb4CyGyXEaowvAiAAAAAElFTkSuQmCC").toDrawable(this));
        settingsButton.setOnClickListener(new SettingsClickListener());

        toolbar.addView(settingsButton);

        // Close button
        closeButton = createNavButton(navButtonSize);

        if (DeviceInfo.getDensity(getResources()) > 2.0)
        {
            closeButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAACIUlEQVR4Xu3bMUrEQBTG8W/xFBYeyM5CELQUBMHzaKWdhWKhlRcST6EgDxIIkkxm3rz3zUwmtmbX+f/ysiuzmwM6/zl03o8dYJ+AzgX2SyAwAKcAHoff3wL4aGxYzgDcD2u+BvA5t/7QBHwDOB4e9AvgEsBrIwgXAJ4BHA3r/QJwkgMgj20F4X+8rF0FICP0NlFsAWEuXk7cOYD31AmQ45eesMbLYWmtVwBeli7dmHeBFhBU8YISA1D7JKjjUwBqRciKTwWoDSE7XgNQC4JJvBagNIJZfA5AKQTT+FwANoJ5vAUAC8El3grAG8Et3hLAC8E13hrAGsE93gPACoES7wWQi0CL9wTQIlDjvQFSEejxDIBYhCLxLIA1BNmTmG5gyvGyjRXcyZGDLH5iN0Qs/tbSWZbnHndvx3jalhsTYGkSprj0nWc2QAiBHs98DZie5blLgT7644LYE7AUP66HPgVMgK5fBEOfLWz+bTDmg5XN/iMUEz9e/0UQPF8DUuKLIXgBaOKLIHgA5MTTEawBLOKpCJYAlvE0BCsAj3gKggWAZ7w7Qi4AI94VIQeAGe+GoAUoEe+CoAEoGW+OkApQQ7wpQgpATfFmCLEANcabIMQA1ByfjbAG0EJ8FkIIoPsvS0/vFyi2ba34SGpualVfl+/+hgm5ZeYJwA+Au0ZvmXkY1n+juWVGMX3tPWTtXaC9osQV7wCJYJs7fJ+AzZ3SxKA/JvogUJaRkH4AAAAASUVORK5CYII=").toDrawable(this));
        }
        else
        {
            closeButton.setImageDrawable(new Base64Icon("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABCklEQVRYR9WXMRLCIBBFXzovoJew1NbC1gNbamGrpafwApYOjplhkgB/mVViSrL8/wK7C+lo/HSN/ZkdwAVYAAfg4bw6S+AIPIFdrz1cgSuwAe7A3hEimJ+BNXADtimAFXD6BHpBxOYjzakc8ITImodVSCVhcaKQH5JGrgokgQSIPLdUhrJQBGKaUwIIuhZBS+ybWQFQIczmFoASRJW5FSAFEcb7JmPuHeoWxMk+/NrwLnQ4s3nNCvQgMUQYqzL/W4CmWzCV7T9Lwlypfb0MFQMlZnR0KGVoEbbESq3YLGg8O7JnQY35VJ/I9ohZXkiaXsk8zaXtmN21vPmPiXDZ9Q1RGpGv40CtOcALTZmKIQ7ivAkAAAAASUVORK5CYII=").toDrawable(this));
        }

        closeButton.setOnClickListener(new CloseClickListener());

        toolbar.addView(closeButton);

        // Right side space
        space = new View(this);
        layoutLp = new LinearLayout.LayoutParams(navButtonSize, navButtonSize);
        layoutLp.gravity = Gravity.RIGHT;
        space.setLayoutParams(new LinearLayout.LayoutParams(navButtonSize, navButtonSize));

        toolbar.addView(space);

        return toolbar;
    }

    /**
     * Loads a URL in this screen's WebView. The WebView must be used on its UI thread, and post
     * queues the load there, so this can be called from any thread.
     */
    public void loadPage(final String url)
    {
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Page events from the WebView drive the toolbar through this client. Each error callback
     * passes to the base handling only for reward pages, but it always hides the bar and refreshes
     * the back button.
     */
    private class RewardWebViewClient extends BaseWebViewClient
    {
        @Override
        public void onLoadResource(WebView view, String url)
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if (url.contains(AppConfig.getInstance().getString("rewardadsprotocol")))
                {
                    view.stopLoading();

                    url = url.replace(AppConfig.getInstance().getString("rewardadsprotocol"), "");

                    Intent i = new Intent(RewardActivity.this, WebViewActivity.class);
                    i.putExtra("weburl", url);
                    startActivity(i);
                    // Returning here skips the base handling for the redirected resource.
                    return;
                }
            }

            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The base handling runs first, then the bar is hidden and the title and buttons are
            // computed from the finished URL and its history state.
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            updateTitle(url, view.getTitle());
            updateBackButtonState(view.canGoBack(), url);
            updateSettingsButton(url);
            updateCloseButton(url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon)
        {
            super.onPageStarted(webView, url, favicon);
            // Resets the bar to 0 for each new page. The back button uses URL rules only, because
            // history for the new page is not settled yet.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            updateBackButtonForUrl(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            if (isRewardPage(view))
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            progressBar.setVisibility(View.INVISIBLE);
            updateBackButtonState(view.canGoBack(), failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            if (isRewardPage(view))
            {
                super.onReceivedError(view, request, error);
            }

            progressBar.setVisibility(View.INVISIBLE);
            updateBackButtonState(view.canGoBack(), view.getUrl());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            if (isRewardPage(view))
            {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            progressBar.setVisibility(View.INVISIBLE);
            updateBackButtonState(view.canGoBack(), view.getUrl());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The base client decides how to handle the SSL error; afterwards the bar is hidden
            // and the back button refreshed.
            super.onReceivedSslError(view, handler, error);
            progressBar.setVisibility(View.INVISIBLE);
            updateBackButtonState(view.canGoBack(), view.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (AppConfig.getInstance().getEnvironment() == AppEnvironment.STG && url.contains("stg.id.example"))
            {
                view.stopLoading();
                view.loadUrl(url.replace("stg.id.example", "id.example"));
                return true;
            }

            // file, http and https links stay in the WebView through the base client.
            if (url.startsWith("file:") || url.startsWith("http:") || url.startsWith("https:"))
            {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Any other scheme is handed to the system as an ACTION_VIEW intent in a new task.
            // NEW_TASK is needed because the start goes through the WebView's context.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try
            {
                view.getContext().startActivity(i);
            }
            catch (Exception e)
            {
                Log.w("ExampleSdk", "Cannot open this URL style");
            }

            // true tells the WebView the link was handled here, so it never tries to load a
            // non-web scheme itself.
            return true;
        }
    }

    /**
     * Forwards page load progress, from 0 to 100, to the toolbar bar after the base handling runs.
     */
    private class RewardWebChromeClient extends BaseChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            super.onProgressChanged(view, progress);
            progressBar.setProgress(progress);
        }
    }

    private class CloseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Ends the activity, which leads to onDestroy deactivating the ApiClient.
            RewardActivity.this.finish();
        }
    }

    private class BackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Same order as the back key: returns-home pages load home first, otherwise go back
            // one step if there is history. Unlike the key, this does not check
            // blocksBackNavigation or close the activity. The button is hidden on blocking pages
            // instead.
            String url = webView.getUrl();

            if (UrlUtils.returnsToHome(url))
            {
                loadHomePage();
            }
            else
            {
                if (webView.canGoBack())
                {
                    webView.goBack();
                }
            }
        }
    }

    private class SettingsClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Builds the settings URL from the same host and port keys as the home page, with the
            // "rewardsetting" path, and loads it in place. Once that page finishes loading,
            // updateSettingsButton hides this button because isSettingPage matches.
            String url = null;

            try
            {
                UrlBuilder b = new UrlBuilder().
                        host(AppConfig.getInstance().getString("rewardhost")).
                        port(AppConfig.getInstance().getString("rewardapiport")).
                        path(AppConfig.getInstance().getString("rewardsetting"));

                url = b.build();
            }
            catch (UrlFormatException ufe)
            {
                Log.w("ExampleSdk", "Setting URL is invalid");
            }

            webView.loadUrl(url);
        }
    }
}
