/*
 * Runs one banner ad slot inside the game's view hierarchy. An outer FrameLayout covers the scaled
 * game area, and an inner container sized to the banner is placed by alignment mode or by explicit
 * game coordinates and holds one ad view at a time. startAds checks the shared AdController state,
 * and restartAds picks a network by weight, then arms a self ad, a network load or both, plus a
 * brief near-transparent placeholder. refresh carries out the deferred work recorded in
 * deleteRequested, loadPending and ownAd each time it is called. These flags are written from the
 * UI thread, from timer threads and from a background task without locking.
 */
package jp.obdeTia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

class BannerAdController extends UiElement {
    /**
     * The single view currently inside adContainer: a network view, a self ad or the placeholder
     * image. It is null when the slot is empty.
     */
    View adView = null;
    /**
     * Index supplied by the caller; it is reported on overlay clicks, and only index 0 may keep
     * the "adMob" network.
     */
    private int bannerId = 0;
    private AdController appState;
    /**
     * Overlay added on top of the ad when autoStart is false, so taps reach the game instead of
     * the ad.
     */
    View clickOverlay = null;
    FrameLayout adContainer = null;
    /**
     * Offset of adView inside adContainer in game units, set by loadBannerImage and multiplied by
     * the view scale in applyPosition.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    FrameLayout outerContainer = null;
    /**
     * Set from timers, callbacks and initLayout; refresh consumes it by calling deleteAds.
     */
    boolean deleteRequested = false;
    boolean adShowing = false;
    boolean stopped = false;
    boolean hidden = false;
    boolean loadPending = false;
    /**
     * Starts true; stopAdfuriRotation clears it, and from then on each newly built rotating view
     * is stopped right after it starts.
     */
    boolean paused = true;
    /**
     * Counts failed picks and network failures; once it exceeds 10, restartAds backs off for 30
     * seconds.
     */
    int failCount = 0;
    /**
     * Game-unit coordinates, used as given only when the matching alignment mode is not 0, 1 or 2.
     */
    private float posX = -1, posY = -1;
    /**
     * Applied as view scale to adContainer; nothing shown here changes it from 1.
     */
    private float scale = 1.0f;
    /**
     * Banner height in game units; getAdWidth maps it to a width.
     */
    private int bannerSize = 50;
    /**
     * 0 is left, 1 is centered, 2 is right, and any other value uses posX.
     */
    private int horizontalMode = -1;
    /**
     * 0 is top, 1 is bottom, and any other value uses posY.
     */
    int verticalAlign = -1;
    /**
     * Selects the key in adfuri250Keys for 250-high banners.
     */
    int rotationIndex = 0;
    /**
     * Passed to ServerReporter.pickAd when a self ad is chosen.
     */
    String ownAdTag = null;
    /**
     * Label chosen by restartAds and dispatched on by refresh; onStop resets it to empty.
     */
    private String currentNetwork = "";
    private DebugFlags adSettings;
    private int verticalMode;
    /**
     * Each network view is kept so that deleteAds can release it through its own SDK call.
     */
    private AdView adMobView = null;
    private FrameLayout iMobileContainer = null;
    private AdfurikunLayout adfuriView = null;
    private AdLoadListener listenerFactory;
    /**
     * Passed to pickWeightedAd on each pick; startAds clears it when it begins a fresh cycle.
     */
    private ArrayList<String> usedNetworks = new ArrayList();
    /**
     * Non-null while the placeholder is up; refresh does nothing past its delete step until the
     * timer task clears it.
     */
    private Timer fakeAdTimer;
    AdImageView ownAdView = null;
    /**
     * When false, clicks go through clickOverlay and the self ad's own click handling is disabled.
     */
    boolean autoStart = true;
    /**
     * When true, a self ad's bitmap is drawn through a GlTexture and the image view gets no
     * drawable.
     */
    boolean useGlSurface = false;
    /**
     * Self ad picked by trySelfAd and waiting for refresh to load it.
     */
    ResourceEntry ownAd = null;
    /**
     * GL texture for the current self ad; deleted by deleteAds and by showSelfAd before a new one
     * is made.
     */
    GlTexture bitmapOverlay = null;
    /**
     * Set by destroy; canShowAds, refresh and initLayout all check it.
     */
    boolean destroyed = false;
    private GameEngine host;

    /**
     * bindHost must run first, because it creates outerContainer and sets host, which both
     * runnables use. setHorizontalAlign runs while bannerSize still has its default of 50.
     * setVerticalAlign runs after width is stored, so it recomputes both coordinates with the real
     * size.
     */
    BannerAdController(GameEngine manager, int h, int v, boolean autoStart, int width, boolean topLeft, int index) {
        bannerId = index;
        bindHost(manager);
        if (topLeft) {
            host.activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The outer container covers the full game area of scaleX by scaleY units
                    // times the view scale and starts at the viewport origin. Child positions in
                    // game units times the scale therefore line up with the game drawing.
                    outerContainer.setLayoutParams(new FrameLayout.LayoutParams((int) (GameEngine.scaleX * host.viewTransform.scale), (int) (GameEngine.scaleY * host.viewTransform.scale)));
                    outerContainer.setX(host.viewTransform.viewportX);
                    outerContainer.setY(host.viewTransform.viewportY);
                    outerContainer.setBackgroundColor(Color.argb(1, 255, 255, 255));
                    host.rootLayout.addView(outerContainer);
                }
            });
        }
        setHorizontalAlign(h);
        bannerSize = width;
        setVerticalAlign(v);
        adContainer = new FrameLayout(host.activity);
        host.activity.runOnUiThread(new Runnable() {
            public void run() {
                // The container gets the banner's pixel size rounded to nearest by the +0.5f; for
                // example, 320x50 at scale 2 gives 640x100.
                FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams((int) (getAdWidth() * host.viewTransform.scale + 0.5f), (int) (bannerSize * host.viewTransform.scale + 0.5f));
                // Reattaching a view that already has a parent would throw, so an attached
                // container only gets new layout params.
                if (adContainer.getParent() == null) {
                    outerContainer.addView(adContainer, prms);
                } else
                    adContainer.setLayoutParams(prms);
            }
        });
    }

    /**
     * Caches the engine's ad controller and settings and builds the listener wrapper and the outer
     * container.
     */
    private void bindHost(GameEngine manager) {
        appState = (AdController) manager.adManager;
        listenerFactory = new AdLoadListener(this);
        adSettings = manager.debugFlags;
        host = manager;
        outerContainer = new FrameLayout(host.activity);
    }

    /**
     * Uses a drawable resource named bName as the container background and sizes the container to
     * the drawable's intrinsic size times scale / 2 / density. For example, 640 px at scale 1.5
     * and density 2 gives 240 px. The offsets are only stored here; applyPosition uses them the
     * next time it runs.
     */
    public void loadBannerImage(String bName, int x, int y) {
        offsetX = x;
        offsetY = y;
        host.activity.runOnUiThread(new Runnable() {
            public void run() {
                DebugLog.logWithTag("adTrace", "dddd", host.viewTransform.scale, host.density, host.viewTransform.scale / host.density);
                adContainer.setBackgroundResource(host.activity.getResources().getIdentifier(bName, "drawable", host.activity.getPackageName()));
                DebugLog.logWithTag("adTrace", "aaas", adContainer.getBackground());
                DebugLog.logWithTag("adTrace", "????", adContainer.getBackground().getIntrinsicWidth(), adContainer.getBackground().getIntrinsicHeight());
                adContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (adContainer.getBackground().getIntrinsicWidth() * host.viewTransform.scale / 2.0f / host.density),
                        (int) (adContainer.getBackground().getIntrinsicHeight() * host.viewTransform.scale / 2.0f / host.density)));
            }
        });
    }

    public void setHorizontalAlign(int h) {
        horizontalMode = h;
        updatePosition();
    }

    public void setVerticalAlign(int v) {
        verticalAlign = v;
        // verticalMode becomes -1 for top, 1 for bottom and 0 for explicit positioning; computeY
        // reads it only in the bottom case.
        verticalMode = verticalAlign == 0 ? -1 : verticalAlign == 1 ? 1 : 0;
        updatePosition();
    }

    public void setPosY(float y) {
        posY = y;
        // Alignment -1 makes computeY return posY unchanged, so the given value is kept.
        setVerticalAlign(-1);
    }

    public void setPosition(float x, float y) {
        posX = x;
        // Both modes are reset so computeX and computeY return the given coordinates as they are.
        horizontalMode = -1;
        posY = y;
        verticalAlign = -1;
        updatePosition();
    }

    /**
     * Coordinates are computed on the caller's thread. applyPosition then runs on the UI thread
     * with the field values current at that moment.
     */
    private void updatePosition() {
        posX = computeX();
        posY = computeY();
        host.activity.runOnUiThread(new Runnable() {
            public void run() {
                applyPosition(posX, posY);
            }
        });
    }

    private float computeY() {
        if (verticalAlign == 0) return 0.0f;
        // verticalMode is 1 here, so this places the banner its height above the bottom; for
        // example, scaleY 480 gives 430 for a 50-high banner and 230 for a 250-high one.
        if (verticalAlign == 1) return GameEngine.scaleY - bannerSize * verticalMode;
        return posY;
    }

    private float computeX() {
        if (horizontalMode == 0) return 0.0f;
        // Centered and right-aligned positions subtract the banner width; for example, scaleX 480
        // and width 320 give 80 centered and 160 right-aligned.
        if (horizontalMode == 1) return (GameEngine.scaleX - getAdWidth()) / 2.0f;
        if (horizontalMode == 2) return GameEngine.scaleX - getAdWidth();
        return posX;
    }

    /**
     * Maps heights 50, 250 and 300 to widths 320, 300 and 450; any other height falls back to 320.
     */
    private int getAdWidth() {
        if (bannerSize == 50) return 320;
        if (bannerSize == 250) return 300;
        if (bannerSize == 300) return 450;
        return 320;
    }

    /**
     * Converts game units to pixels by multiplying by the view scale. The container is moved and
     * scaled, then adView and clickOverlay are moved inside it by the offsets. 250-high network
     * banners get an extra vertical shift and possible down-scaling.
     */
    private void applyPosition(float x, float y) {
        if (adContainer != null) {
            adContainer.setX(x * host.viewTransform.scale);
            adContainer.setY(y * host.viewTransform.scale);
            adContainer.setScaleX(scale);
            adContainer.setScaleY(scale);
            if (adView != null) {
                adView.setX(offsetX * host.viewTransform.scale);
                adView.setY(offsetY * host.viewTransform.scale);
                if (bannerSize == 250) {
                    float extraX = 0;
                    // For example, with bannerSize 250, density 2 and scale 1.5, extraY =
                    // 250*(1-2/1.5) ≈ -83.3. Because 1.5/2 = 0.75 < 1, it becomes -62.5 and the
                    // view is scaled to 0.75. Self ad views get no shift and no scaling.
                    float extraY = (float) bannerSize * (1 - host.density / host.viewTransform.scale);
                    extraY = ownAdView != null ? 0 : extraY;
                    if (host.viewTransform.scale / host.density < 1.0f) {
                        if (ownAdView == null) {
                            extraX *= (host.viewTransform.scale / host.density);
                            extraY *= (host.viewTransform.scale / host.density);
                            adView.setScaleX(host.viewTransform.scale / host.density);
                            adView.setScaleY(host.viewTransform.scale / host.density);
                        }
                    }
                    adView.setX(offsetX * host.viewTransform.scale + extraX);
                    adView.setY(offsetY * host.viewTransform.scale + extraY);
                }
            }
            if (clickOverlay != null) {
                clickOverlay.setX(offsetX * host.viewTransform.scale);
                clickOverlay.setY(offsetY * host.viewTransform.scale);
            }
        }
    }

    void addClickOverlay() {
        // Only one overlay exists at a time; deleteAds clears the field so the next ad can get a
        // new one.
        if (clickOverlay != null) return;
        if (adView == null) return;
        clickOverlay = new View(host.activity);
        clickOverlay.setLayoutParams(new FrameLayout.LayoutParams((int) (getAdWidth() * host.viewTransform.scale + 0.5f), (int) (bannerSize * host.viewTransform.scale + 0.5f)));
        clickOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugLog.logWithTag("adTrace", "onClick onTouch onClick");
                host.gameLogic.onBannerClick(bannerId);
            }
        });
        // Every touch event is forwarded to the engine with the container's position, and
        // returning true consumes it.
        clickOverlay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (adContainer != null)
                    host.dispatchTouch(event, adContainer.getX(), adContainer.getY());
                return true;
            }
        });
        // Added after adView, so it lies above the ad in drawing order.
        adContainer.addView(clickOverlay);
    }

    /**
     * Common attach step for every kind of ad view. It records the view as adView, adds it to the
     * container, positions it and applies the hidden state. If ads are not allowed right now, the
     * view is still attached but flagged so the next refresh removes it.
     */
    private void initLayout(View v, ViewGroup.LayoutParams lprams) {
        if (appState.adsPaused || appState.adStopped || appState.adsDeleteBought || !appState.adsEnabled || destroyed) {
            deleteRequested = true;
            DebugLog.logWithTag("adTrace", "isDeleteAdsence=true in initLayout");
        }
        adShowing = false;
        adView = v;
        adContainer.addView(adView, lprams);
        // The overlay needs adView, so it can only be added after the assignment above.
        if (!autoStart) addClickOverlay();
        posX = computeX();
        posY = computeY();
        applyPosition(posX, posY);
        if (hidden) adContainer.setVisibility(View.INVISIBLE);
        else adContainer.setVisibility(View.VISIBLE);
        DebugLog.logWithTag("adTrace", "initLayout ID:", bannerId, hidden, adContainer.getAlpha(), outerContainer.getVisibility(), outerContainer.getAlpha());
        // deleteAds detaches the container from the outer layout, so it is reattached here when
        // needed.
        if (adContainer.getParent() == null) outerContainer.addView(adContainer);
    }

    private void loadAdMob() {
        // Nothing happens while a view of this kind still exists; deleteAds is what clears it.
        if (adMobView == null) {
            DebugLog.logWithTag("adTrace", "adMobMake");
            AdRequest adreq = new AdRequest.Builder().build();
            // In test mode the request lists fixed test device ids.
            if (DebugFlags.testMode) {
                adreq = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("56A992FA5D12D8989DD10DED65EF9014")
                        .addTestDevice("9AC9E6924AF601F31C81D9B5C4361469")
                        .build();
            }
            adMobView = new AdView(host.activity);
            adMobView.setAdUnitId(adSettings.admobUnitId);
            adMobView.setAdSize(AdSize.BANNER);
            adMobView.setAdListener(listenerFactory.setLabel("adMob"));
            adMobView.loadAd(adreq);
            // This view is always laid out at the standard 320x50 banner size, scaled to pixels.
            initLayout(adMobView, new LinearLayout.LayoutParams((int) (320 * host.viewTransform.scale + 0.5f), (int) (50 * host.viewTransform.scale + 0.5f)));
        }
    }

    /**
     * Chooses the small-banner key, or the 250 key and size for 250-high banners. An empty key
     * sends selection back to restartAds for another network.
     */
    private void loadNend(boolean onceSize) {
        int mainSize = adSettings.nendSizeSmall;
        String mainKey = adSettings.nendKey;
        if (bannerSize == 250) {
            mainSize = adSettings.nendSizeLarge;
            mainKey = adSettings.nend250Key;
        }
        if (mainKey.length() == 0) {
            DebugLog.logWithTag("adTrace", "nend no key");
            restartAds();
        }
    }

    private void loadIMobile() {
        // An empty spot id cannot be used, so selection starts over through restartAds.
        if (adSettings.imobileInlineSpotId.length() == 0) {
            restartAds();
        } else {
            if (iMobileContainer == null) {
                ImobileSdkAd.start(adSettings.imobileInlineSpotId);
                ImobileSdkAd.setImobileSdkAdListener(adSettings.imobileInlineSpotId, new ImobileSdkAdListener() {
                    @Override
                    public void onAdCliclkCompleted() {
                    }

                    @Override
                    public void onAdCloseCompleted() {
                    }

                    @Override
                    public void onAdReadyCompleted() {
                    }

                    @Override
                    public void onAdShowCompleted() {
                        DebugLog.logWithTag("adTrace", "iMobile OK");
                    }

                    @Override
                    public void onFailed(FailNotificationReason reason) {
                        DebugLog.logWithTag("adTrace", "iMobile失敗", reason);
                        // Each failure counts toward the limit of 10 in restartAds and triggers a
                        // new pick.
                        failCount++;
                        restartAds();
                    }
                });
                iMobileContainer = new FrameLayout(host.activity);
                // The ad is shown into a fresh FrameLayout, which then becomes adView through
                // initLayout.
                ImobileSdkAd.showAd(host.activity, adSettings.imobileInlineSpotId, iMobileContainer);
                initLayout(iMobileContainer, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Picks the app key in one of three ways. adfuriOnly uses the single app key. 250-high banners
     * use adfuri250Keys at rotationIndex. Other sizes advance the shared sessionCount and take it
     * modulo 4; for example, a count of 6 becomes 7 and selects index 3. An empty key sends
     * selection back to restartAds.
     */
    private void loadAdfuri() {
        String adfuriKey;
        if (adSettings.adfuriOnly) {
            adfuriKey = adSettings.adfuriAppKey;
        } else if (bannerSize == 250) {
            adfuriKey = adSettings.adfuri250Keys[rotationIndex];
        } else {
            appState.sessionCount++;
            adfuriKey = adSettings.adfuriBannerKeys[appState.sessionCount % 4];
        }
        if (adfuriKey.length() == 0) {
            DebugLog.logWithTag("adTrace", "adfuriMake no key");
            restartAds();
        } else {
            if (adfuriView == null) {
                adfuriView = new AdfurikunLayout(host.activity);
                adfuriView.setAdfurikunAppKey(adfuriKey);
                // Only 50- and 250-high banners are attached through initLayout.
                if (bannerSize == 50)
                    initLayout(adfuriView, new LinearLayout.LayoutParams((int) (320 * host.viewTransform.scale + 0.5f), (int) (bannerSize * host.viewTransform.scale + 0.5f)));
                if (bannerSize == 250)
                    initLayout(adfuriView, new LinearLayout.LayoutParams((int) (getAdWidth() * host.viewTransform.scale), (int) (bannerSize * host.viewTransform.scale)));
                adfuriView.setTransitionType(-2);
                adfuriView.startRotateAd();
                adfuriView.onResume();
                // After stopAdfuriRotation has run once, a new view is stopped right after it
                // starts rotating.
                if (!paused) stopAdfuriRotation();
            }
        }
    }

    /**
     * Clears paused and stops the current rotating view, if one exists.
     */
    void stopAdfuriRotation() {
        paused = false;
        if (adfuriView != null) adfuriView.stopRotateAd();
    }

    /**
     * Releases each network view through its SDK and drops the self ad and its GL texture. It then
     * empties the container, detaches it and resets adView, clickOverlay and adShowing.
     */
    private void deleteAds() {
        DebugLog.logWithTag("adTrace", "deleteAdsense() 画像サイズ:" + bannerSize);
        if (adMobView != null) {
            DebugLog.logWithTag("adTrace", "adMob 削除");
            adMobView.destroy();
            // The listener is removed so no callback reaches this controller after the view is
            // destroyed.
            adMobView.setAdListener(null);
            adMobView = null;
        }
        if (iMobileContainer != null) {
            DebugLog.logWithTag("adTrace", "iMobile 削除");
            ImobileSdkAd.stop(adSettings.imobileInlineSpotId);
            iMobileContainer = null;
        }
        if (adfuriView != null) {
            DebugLog.logWithTag("adTrace", "adfuri 削除");
            adfuriView.destroy();
            adfuriView = null;
        }
        // Clearing this makes any pending self-ad timer see that its view is gone, so it does not
        // request another swap.
        ownAdView = null;
        if (bitmapOverlay != null) {
            bitmapOverlay.delete();
            bitmapOverlay = null;
        }
        if (adContainer != null) {
            DebugLog.logWithTag("adTrace", "fixChildView 子数=", adContainer.getChildCount());
            if (adView != null) {
                adView.clearAnimation();
                adView.invalidate();
            }
            adContainer.removeAllViews();
            if (adContainer.getParent() != null)
                outerContainer.removeView(adContainer);
        }
        adView = null;
        clickOverlay = null;
        adShowing = false;
    }

    /**
     * Ads may load only when all of these hold. The walls, stop and pause flags must be off, ads
     * must be enabled, the opEnded flag must be set, and appState.canShowAd() must return false.
     */
    private boolean canShowAds() {
        return !appState.imobileWallOpen && !appState.canShowAd() && !stopped && !destroyed && !appState.adStopped &&
                !appState.adsPaused && appState.adsEnabled && appState.opEnded;
    }

    public void startAds() {
        // The reasons are logged before returning, so a blocked start can be traced.
        if (!canShowAds()) {
            DebugLog.logWithTag("adTrace", "startAdsense(失敗) ID:" + (bannerId) + " ImobileWall:" + appState.imobileWallOpen, " isAlertOpen:" + appState.canShowAd(), " isStopAdBanner:" + stopped, " isDestroy:" + destroyed, " isAdStop:" + appState.adStopped, " isAdPause:" + appState.adsPaused, " isAdUse:" + appState.adsEnabled, " isOPEND_AndAdOK:" + appState.opEnded);
        }
        if (!canShowAds()) return;
        // When the game sets skipAdBanners, only 50-high banners are started.
        if (host.gameLogic.skipAdBanners && bannerSize != 50) return;
        DebugLog.logWithTag("adTrace", "startAdsense(開始) ID:" + (bannerId) + " isHide:" + hidden);
        // A hidden slot that still holds a view is only made visible again, and no new ad is
        // picked.
        if (hidden && adView != null) {
            DebugLog.logWithTag("adTrace", "広告hide だったのでshowだけ");
            host.activity.runOnUiThread(new Runnable() {
                public void run() {
                    adContainer.setVisibility(View.VISIBLE);
                    hidden = false;
                }
            });
        } else {
            hidden = false;
            usedNetworks.clear();
            restartAds();
        }
    }

    /**
     * Picks the next network and arms its load for refresh. A bought ad removal marks the current
     * view for deletion and stops. More than 10 failures start a 30-second back-off. Otherwise any
     * shown view is flagged for removal, a network is picked, and a self ad, the network load or
     * both are armed, along with the placeholder.
     */
    void restartAds() {
        DebugLog.logWithTag("adTrace", "reStartAdsense() isAdPause:" + appState.adsPaused, " isAdStop:" + appState.adStopped, " 除去購入:" + appState.adsDeleteBought, " isAdUse:" + appState.adsEnabled, " 選択onceSize:" + usedNetworks.size());
        if (!canShowAds()) return;
        if (appState.adsDeleteBought) {
            DebugLog.logWithTag("adTrace", "isDeleteAdsence isUserBuyAdsDelete");
            deleteRequested = true;
            return;
        }
        if (failCount > 10) {
            DebugLog.logWithTag("adTrace", "isDeleteAdsence=true in reStartAdsense 01");
            deleteRequested = true;
            failCount = 0;
            // failCount is reset before the back-off, so the next cycle after 30 seconds gets a
            // fresh count.
            scheduleRestart(30);
            return;
        }
        if (adView != null) {
            deleteRequested = true;
            DebugLog.logWithTag("adTrace", "isDeleteAdsence=true in reStartAdsense");
        }
        // 50-high banners pick from adNetworkNames and others from bannerAdNames, weighted and
        // with usedNetworks passed in.
        currentNetwork = appState.pickWeightedAd(bannerSize == 50 ? AdController.adNetworkNames : AdController.bannerAdNames, usedNetworks);
        // For 250-high banners the last three characters of the picked name are dropped before it
        // is compared with the labels refresh dispatches on.
        currentNetwork = bannerSize == 250 && currentNetwork != null ? currentNetwork.substring(0, currentNetwork.length() - 3) : currentNetwork;
        // Only the banner with index 0 may use "adMob"; the others switch to "adfuri".
        if (currentNetwork != null && currentNetwork.equals("adMob") && bannerId != 0) currentNetwork = "adfuri";
        if (host.debugFlags.adfuriOnly) currentNetwork = "adfuri";
        DebugLog.logWithTag("adTrace", "ad確定:", currentNetwork, "  画像サイズ:" + bannerSize);
        // Each empty pick adds one to failCount and re-enters through startAds. Unless startAds
        // returns earlier, the twelfth round hits the back-off branch and the loop ends.
        if (currentNetwork == null || currentNetwork.equals("")) {
            failCount++;
            startAds();
        } else {
            loadPending = true;
            // A picked self ad clears loadPending, so refresh loads the self ad instead of the
            // network. When no self ad is picked, trySelfAd itself keeps loadPending set.
            if (trySelfAd()) loadPending = false;
            // The placeholder is started in both cases, and refresh waits for its timer to clear
            // before loading anything.
            showFakeAd();
        }
    }

    /**
     * Each call creates its own Timer. After sec seconds (30 gives 30000 ms) the timer thread
     * posts startAds to the UI thread.
     */
    void scheduleRestart(int sec) {
        DebugLog.logWithTag("adTrace", sec + "秒後 bannerID:" + bannerId + " 再開");
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                host.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        startAds();
                    }
                });
            }
        };
        timer.schedule(task, sec * 1000);
    }

    /**
     * Runs the deferred steps in a fixed order. The flagged view is deleted first. Nothing more
     * happens while the placeholder timer runs. After that, a waiting self ad is loaded, and then
     * a pending network view is built in place of whatever is shown.
     */
    public void refresh() {
        if (destroyed) return;
        if (deleteRequested) {
            deleteAds();
            deleteRequested = false;
        }
        if (fakeAdTimer != null) return;
        // loadSelfAd clears ownAd at once, so each picked self ad is loaded only once.
        if (ownAd != null) {
            loadSelfAd(ownAd);
        }
        if (loadPending) {
            if (adView != null) deleteAds();
            // A stopped banner drops its pending load and its view.
            if (stopped) {
                loadPending = false;
                deleteAds();
                return;
            }
            DebugLog.logWithTag("adTrace", "アド作成:" + currentNetwork + "  adView=" + adView);
            if (currentNetwork.equals("adMob")) loadAdMob();
            else if (currentNetwork.equals("nend")) loadNend(false);
            else if (currentNetwork.equals("iMobile")) loadIMobile();
            else if (currentNetwork.equals("adfuri")) loadAdfuri();
            else if (currentNetwork.equals("adGene")) loadAdGene();
            else if (currentNetwork.equals("facebook")) loadFacebook();
            else startAds();
            // The flag is cleared after dispatch. A loader that gives up calls restartAds, which
            // can set it again.
            loadPending = false;
        }
        // A removal bought while an ad is shown takes effect on the next refresh.
        if (appState.adsDeleteBought && adView != null) deleteRequested = true;
    }

    /**
     * Returns true when a self ad was picked and stored in ownAd. It returns false when one is
     * already showing, when self ads are disabled, or when none was picked; in the last case
     * loadPending is set so the network load goes ahead.
     */
    private boolean trySelfAd() {
        DebugLog.logWithTag("adTrace", "自社選択開始 現在:", ownAdView, " 画像サイズ:", bannerSize);
        if (ownAdView != null) return false;
        ResourceEntry selectedApp = null;
        if (host.debugFlags.disableSelfAd) return false;
        selectedApp = ServerReporter.pickAd(host, host.selfAds, appState.adSequence, appState.adPickSeed, "banner" + bannerSize, ownAdTag);
        // The shared sequence advances on every pick, whether or not an ad was found.
        appState.adSequence++;
        if (selectedApp != null) {
            ownAd = selectedApp;
            DebugLog.logWithTag("adTrace", "自社広告作成:", ownAd.name);
        } else
            ownAd = null;
        if (selectedApp == null) {
            DebugLog.logWithTag("adTrace", "自社広告なし ArraySize:", host.selfAds.size());
            loadPending = true;
            return false;
        }
        return true;
    }

    /**
     * Loads one frame of the given self ad. The name is built as appId.name + bannerSize + "_" + a
     * random index below the frame count; for example, name "abc", height 50 and index 2 give
     * "abc50_2". Decoded frames in the drawable or movie cache are shown at once. Otherwise a
     * background task downloads the frame, or reads it from a local file cache.
     */
    private void loadSelfAd(final ResourceEntry appId) {
        if (appId == null) return;
        DebugLog.logWithTag("adTrace", "自社ロード？ appId=", appId.name, "  サイズ:", bannerSize);
        ownAd = null;
        final String bName = appId.name + bannerSize + "_" + host.prefStore.randomInt(appId.getFrame(bannerSize));
        if (appState.drawableCache.containsKey(bName)) {
            DebugLog.logWithTag("adTrace", "ロード済み");
            showSelfAd(appState.drawableCache.get(bName), null, appId.name);
            return;
        }
        if (appState.movieCache.containsKey(bName)) {
            DebugLog.logWithTag("adTrace", "ロード済み");
            showSelfAd(null, appState.movieCache.get(bName), appId.name);
            return;
        }
        AsyncTask<Object, Object, Void> task = new AsyncTask<Object, Object, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                DebugLog.logWithTag("adTrace", "自社 ロード開始");
                String exceptionClassName = "";
                String exceptionMessage = "";
                // stays -1 for the uncached download, so no failure report is sent for it
                int errorCode = -1;
                Drawable draw = null;
                Movie gif = null;
                int count = appId.getCount(bannerSize);
                String ext = appId.getExt(bannerSize);
                // File cache key such as "abc50_2_png_3" for extension png and count 3, so a new
                // count gives a different file.
                String cacheName = bName + "_" + ext + "_" + count;
                try {
                    DebugLog.logWithTag("adTrace", "URLConnection", host.debugFlags.serverUrl + "newApp/adBannerImage/" + bName + "_" + (GameEngine.isJapanese ? "j" : "e") + "." + ext);
                    // A count of -1 means the frame is decoded straight from the network with no
                    // file cache; connect and read each time out after 2000 ms.
                    if (count == -1) {
                        URLConnection readCon = new URL(host.debugFlags.serverUrl + "newApp/adBannerImage/" + bName + "_" + (GameEngine.isJapanese ? "j" : "e") + "." + ext).openConnection();
                        readCon.setReadTimeout(2000);
                        readCon.setConnectTimeout(2000);
                        InputStream urlStream = readCon.getInputStream();
                        // GIFs are decoded as a Movie, with the content length as the mark limit;
                        // other formats are decoded as a Drawable.
                        if (ext.equals("gif")) {
                            gif = decodeMovie(urlStream, readCon.getContentLength());
                        } else {
                            draw = DrawableContainer.createFromStream(urlStream, "");
                        }
                        urlStream.close();
                        if (gif != null || draw != null) {
                            if (gif != null) appState.movieCache.put(bName, gif);
                            else appState.drawableCache.put(bName, draw.mutate());
                            showSelfAd(draw, gif, appId.name);
                        }
                    } else {
                        InputStream saved = null;
                        // errorCode records how far the cached path got. For example, a cached
                        // file that fails to decode goes 101, 102, 103, then 1103. A fresh
                        // download that fails goes 3, 4, 5, then 1005. A missing stream adds
                        // 10000.
                        errorCode = 0;
                        saved = host.prefStore.openInputStream(cacheName);
                        errorCode = 1;
                        if (saved != null) {
                            DebugLog.logWithTag("adTrace", "URLConnection 保存済み", cacheName);
                            errorCode = 101;
                        } else {
                            URLConnection readCon = new URL(host.debugFlags.serverUrl + "newApp/adBannerImage/" + bName + "_" + (GameEngine.isJapanese ? "j" : "e") + "." + ext).openConnection();
                            readCon.setReadTimeout(2000);
                            readCon.setConnectTimeout(2000);
                            if (ext.equals("gif")) {
                                // The GIF's byte length is saved beside the file, because
                                // decodeMovie needs it as the mark limit when decoding from the
                                // cache.
                                host.prefStore.saveInt(cacheName + "_size", readCon.getContentLength());
                            }
                            host.prefStore.saveStream(cacheName, readCon.getInputStream());
                            errorCode = 2;
                            saved = host.prefStore.openInputStream(cacheName);
                            errorCode = 3;
                        }
                        if (saved != null) {
                            errorCode += 1;
                            if (ext.equals("gif")) {
                                gif = decodeMovie(saved, host.prefStore.loadNumber(cacheName + "_size").intValue());
                                errorCode += 1;
                            } else {
                                draw = DrawableContainer.createFromStream(saved, "");
                                errorCode += 1;
                            }
                            saved.close();
                            if (gif == null && draw == null) {
                                errorCode += 1000;
                                exceptionClassName = "draw_Null";
                                // The cached file is read again in 5 KB chunks only to count its
                                // bytes for the failure report.
                                InputStream inGif = host.prefStore.openInputStream(cacheName);
                                if (inGif != null) {
                                    int fileSize = 0;
                                    byte[] cashe = new byte[1024 * 5];
                                    for (; ; ) {
                                        int size = inGif.read(cashe, 0, cashe.length);
                                        if (size == -1) break;
                                        fileSize += size;
                                    }
                                    exceptionMessage = "inSize_" + fileSize + "byte";
                                    inGif.close();
                                }
                                // an empty cached file is removed so that it is downloaded again
                                if (exceptionMessage != null) {
                                    if (exceptionMessage.equals("inSize_0byte"))
                                        host.activity.deleteFile(cacheName);
                                }
                            } else {
                                if (gif != null) appState.movieCache.put(bName, gif);
                                else appState.drawableCache.put(bName, draw.mutate());
                                showSelfAd(draw, gif, appId.name);
                            }
                        } else {
                            errorCode += 10000;
                            exceptionClassName = "in_Null";
                        }
                    }
                } catch (Exception e) {
                    // Any exception leaves errorCode at the last step reached and records the
                    // exception's class and message.
                    e.printStackTrace();
                    exceptionClassName = e.getClass().getName();
                    exceptionMessage = e.getLocalizedMessage();
                }
                DebugLog.logWithTag("adTrace", "ロードできた？ gif:", gif != null, "  png:", draw != null);
                if (gif == null && draw == null) {
                    DebugLog.logWithTag("adTrace", "loadStudioBanner doInBackground NG", bName, errorCode, exceptionClassName, exceptionMessage);
                    // Setting loadPending lets the next refresh fall back to the network picked in
                    // restartAds.
                    loadPending = true;
                    // Only the cached path reports failures to the server, since the download path
                    // leaves errorCode at -1.
                    if (errorCode >= 0)
                        AdServerRequest.create(host, new AdServerRequest.ApiRequest("otherPHP/bannerBreakDataSet.php") {
                        }).add("bName", bName).add("eName", exceptionClassName).add("error", exceptionMessage + " " + (GameEngine.isJapanese ? "j" : "e")).add("eStat", "" + errorCode).send();
                }
                return null;
            }
        };
        task.execute(this);
    }

    /**
     * The stream is wrapped in a BufferedInputStream marked for size bytes, so the decoder can
     * rewind within that range. Closing the buffer also closes the stream passed in.
     */
    private Movie decodeMovie(InputStream in, int size) throws IOException {
        BufferedInputStream buffer = new BufferedInputStream(in);
        buffer.mark(size);
        Movie gif = Movie.decodeStream(buffer);
        buffer.close();
        return gif;
    }

    /**
     * Shows a decoded self ad. Any previous GL texture is deleted, and the ad is built on the UI
     * thread only if its entry still exists in host.selfAds; otherwise loadPending is set so the
     * network load runs. A timer swaps the ad out after 10 seconds, or 3 in test mode.
     */
    private void showSelfAd(final Drawable draw, final Movie gif, final String appId) {
        if (stopped) return;
        if (bitmapOverlay != null) {
            bitmapOverlay.delete();
            bitmapOverlay = null;
        }
        DebugLog.logWithTag("adTrace", "自社セット :", appId);
        if (draw == null && gif == null) return;
        if (appId == null) return;
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ResourceEntry found = ResourceEntry.findByName(host.selfAds, appId);
                if (found != null) {
                    if (draw != null) {
                        if (useGlSurface) {
                            host.glView.queueEvent(new Runnable() {
                                public void run() {
                                    // A mutable ARGB_8888 copy of the bitmap is made and turned
                                    // into a texture on the GL thread.
                                    Bitmap bmp = ((BitmapDrawable) draw).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                                    bitmapOverlay = new GlTexture(host.viewTransform, bmp);
                                }
                            });
                        }
                        // With the GL surface in use, the image view gets no drawable, so only the
                        // texture shows the picture.
                        ownAdView = new AdImageView(host.activity, useGlSurface ? null : draw, host.storeUrlPrefix + found.path);
                        adView = ownAdView;
                    } else {
                        ownAdView = new AdImageView(host.activity, gif, host.storeUrlPrefix + found.path);
                        // Movie frames need an explicit pixel size, which here is the banner's
                        // width and height times the view scale.
                        ownAdView.setGifSize((int) (getAdWidth() * host.viewTransform.scale), (int) (bannerSize * host.viewTransform.scale));
                        adView = ownAdView;
                    }
                    ownAdView.appName = appId;
                    ownAdView.slot = "banner" + bannerSize;
                    ownAdView.game = host;
                    ownAdView.setMinimumWidth((int) (getAdWidth() * host.viewTransform.scale));
                    ownAdView.setMinimumHeight((int) (bannerSize * host.viewTransform.scale));
                    // With autoStart off, clicks are handled by clickOverlay, which initLayout
                    // adds next.
                    if (!autoStart) ownAdView.setClickEnabled(autoStart);
                    initLayout(ownAdView, new LinearLayout.LayoutParams((int) (getAdWidth() * host.viewTransform.scale), (int) (bannerSize * host.viewTransform.scale)));
                    // The timer compares against the view captured here. It asks for deletion and
                    // the next network load only if that same self ad is still the current one.
                    final AdImageView view = ownAdView;
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            if (view == ownAdView) {
                                deleteRequested = true;
                                DebugLog.logWithTag("adTrace", "自社 表示終わり  次の他社=", currentNetwork);
                                loadPending = true;
                            } else {
                                DebugLog.logWithTag("adTrace", "自社 削除しようとしたら すでに削除済み");
                            }
                        }
                    };
                    timer.schedule(task, (DebugFlags.testMode ? 3 : 10) * 1000);
                } else {
                    loadPending = true;
                }
            }
        });
    }

    // shows the nearly transparent "ad_pr" image for half a second
    private void showFakeAd() {
        // Only one placeholder runs at a time; while fakeAdTimer is set, later calls return and
        // refresh waits.
        if (fakeAdTimer != null) return;
        DebugLog.logWithTag("adTrace", "setFakeAd()");
        fakeAdTimer = new Timer();
        host.activity.runOnUiThread(new Runnable() {
            public void run() {
                int fakeId = host.activity.getApplicationContext().getResources().getIdentifier("ad_pr", "drawable", host.activity.getApplicationContext().getPackageName());
                // If the "ad_pr" resource is missing, the timer is cleared right away so refresh
                // is not blocked.
                if (fakeId == 0) {
                    fakeAdTimer = null;
                    return;
                }
                ImageView adImage = new ImageView(host.activity);
                adImage.setImageDrawable(host.activity.getApplicationContext().getResources().getDrawable(fakeId));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Alpha 2 of 255 equals the 0.007843138 used on older versions, so the image
                    // is nearly invisible either way.
                    adImage.setImageAlpha(2);
                } else {
                    adImage.setAlpha(0.007843138f);
                }
                initLayout(adImage, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                adImage.setVisibility(View.VISIBLE);
                TimerTask task = new TimerTask() {
                    public void run() {
                        DebugLog.logWithTag("adTrace", "fakeAd 削除");
                        deleteRequested = true;
                        fakeAdTimer = null;
                    }
                };
                // After 500 ms the task flags the placeholder for deletion and clears the timer,
                // letting the next refresh continue.
                fakeAdTimer.schedule(task, 500);
            }
        });
    }

    /**
     * Sets destroyed first, which stops canShowAds, initLayout and refresh from showing anything
     * more, then cleans up on the UI thread.
     */
    public void destroy() {
        DebugLog.logWithTag("adTrace", "banner_destroy() No:", bannerId);
        destroyed = true;
        listenerFactory = null;
        host.activity.runOnUiThread(new Runnable() {
            public void run() {
                onStop();
            }
        });
    }

    /**
     * Removes all views and cancels the placeholder timer. It also clears currentNetwork and
     * loadPending, so no deferred load runs afterwards; stopped is left unchanged.
     */
    public void onStop() {
        DebugLog.logWithTag("adTrace", "banner_onStop() No:", bannerId);
        deleteAds();
        if (fakeAdTimer != null) {
            fakeAdTimer.cancel();
            fakeAdTimer = null;
        }
        currentNetwork = "";
        loadPending = false;
    }

    private void loadFacebook() {

    }

    private void loadAdGene() {

    }

}
