/*
 * Singleton that ties a host Activity to the reward service: it records connection state in
 * RewardState, shows at most one overlay (modal, banner or portal) at a time, and queues action
 * events while offline. initialize must run first, since most public methods return early without
 * an activity. onResume refreshes a ten-minute session and calls syncWithServer, whose callbacks
 * set the state to ONLINE and replay queued events, to APPCODEINVALID on HTTP 400, or to OFFLINE
 * otherwise. The network receiver calls back onShow and onHide, which re-sync or mark the state
 * offline.
 */
package jp.co.valvilio.reward.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout.LayoutParams;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import jp.co.sample.reward.sdk.client.ApiClient;
import jp.co.sample.reward.sdk.client.AppCodeStore;
import jp.co.sample.reward.sdk.core.RewardState;
import jp.co.sample.reward.sdk.core.content.ContentSpec;
import jp.co.sample.reward.sdk.core.report.StateReporter;
import jp.co.sample.reward.sdk.core.state.ConnectionState;
import jp.co.velnelin.webview.RewardActivity;
import jp.co.sample.reward.sdk.data.config.AppConfig;
import jp.co.sample.reward.sdk.data.event.EventDbHelper;
import jp.co.sample.reward.sdk.data.event.EventStore;
import jp.co.sample.reward.sdk.data.event.record.EventRecord;
import jp.co.sample.reward.sdk.error.UrlFormatException;
import jp.co.a.a.a.h.callback.CompletionCallback;
import jp.co.a.a.a.h.callback.StatusCallback;
import jp.co.sample.reward.sdk.net.http.ApiRequest;
import jp.co.sample.reward.sdk.net.url.UrlBuilder;
import jp.co.a.a.a.h.visibility.NetworkReceiver;
import jp.co.a.a.a.h.visibility.VisibilityListener;
import jp.co.sample.reward.sdk.prefs.NetworkUtil;
import jp.co.sample.reward.sdk.prefs.SessionPrefs;
import jp.co.sample.reward.sdk.request.view.ViewRequest;
import jp.co.velnelin.sdk.core.display.DeviceInfo;
import jp.co.sample.reward.sdk.ui.overlay.BannerView;
import jp.co.sample.reward.sdk.ui.overlay.ModalView;
import jp.co.sample.reward.sdk.ui.overlay.ViewCloseListener;
import jp.co.sample.reward.sdk.ui.portal.PortalListener;
import jp.co.sample.reward.sdk.ui.portal.PortalView;

/**
 * The one instance acts as listener for the overlays it creates, for the portal view and for the
 * network receiver.
 */
public class RewardSdk implements VisibilityListener, ViewCloseListener, PortalListener {

    /**
     * Created lazily by getInstance; the method is synchronized so two threads calling it at once
     * still get the same object.
     */
    private static RewardSdk instance = null;
    /**
     * Set by initialize, even to null, and by onResume, only when non-null; most public methods do
     * nothing while it is null.
     */
    private Activity activity;
    private ModalView modalView;
    private BannerView bannerView;
    private PortalView portalView;
    /**
     * Kept so that unregisterNetworkReceiver can pass the same object it registered; reset to null
     * afterwards.
     */
    private NetworkReceiver networkReceiver;

    public synchronized static RewardSdk getInstance() {
        if (instance == null) {
            instance = new RewardSdk();
        }
        return instance;
    }

    private RewardSdk() {
    }

    /**
     * Returns whether the session had expired, and in that case stores the current time as the new
     * session start, so a second call within ten minutes returns false.
     */
    private boolean refreshSession(Context context) {
        boolean isSessionExpired = isSessionExpired(context);
        if (isSessionExpired) {
            SessionPrefs.saveSessionTime(context, DateUtil.formatSessionTime(new Date()));
        }
        return isSessionExpired;
    }

    private void showModal(ContentSpec contentSpec) {
        if (activity != null) {
            if (!hasActiveViews()) {
                modalView = new ModalView(activity, contentSpec, this);
                activity.addContentView(modalView,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Skips the request and marks the state OFFLINE at once when the app code is invalid or the
     * network is not ready.
     */
    private void syncWithServer(boolean isCallEvent) {
        if (isReadyToShow()) {
            ApiClient.getInstance().request(isCallEvent, new CompletionCallback() {
                @Override
                public void onComplete() {
                    setConnectionState(ConnectionState.ONLINE);
                    if (activity != null) {
                        // Queued events are replayed only after a successful request, and only if
                        // an activity is still held when the callback runs.
                        sendOfflineEvents(activity);
                    }
                }
            }, new StatusCallback() {
                @Override
                public void onStatus(int code) {
                    // APPCODEINVALID stops later syncing, because both onResume and isReadyToShow
                    // check for it.
                    if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                        setConnectionState(ConnectionState.APPCODEINVALID);
                    } else {
                        setConnectionState(ConnectionState.OFFLINE);
                    }
                }
            });
        } else {
            setConnectionState(ConnectionState.OFFLINE);
        }
    }

    // A session counts as expired ten minutes after the last stored request time
    private boolean isSessionExpired(Context context) {
        String lastSessionDate = SessionPrefs.getSessionTime(context);
        Calendar currentTime = Calendar.getInstance();
        // A missing or unparsable stored time counts as expired; a time of 12:00 counts as expired
        // only after 12:10, since a result of exactly 0 from compareTo is not greater.
        if (lastSessionDate != null) {
            try {
                Calendar session = Calendar.getInstance();
                session.setTime(DateUtil.parseDate(lastSessionDate));
                session.add(Calendar.MINUTE, 10);
                return currentTime.compareTo(session) > 0;
            }
            catch (ParseException ex) {
                Log.w("SampleBonusKit", "Last Session Request Format is wrong");
                return true;
            }
        }
        return true;
    }

    private void showBanner(ContentSpec contentSpec) {
        if (activity != null) {
            if (!hasActiveViews()) {
                bannerView = new BannerView(activity, contentSpec, this);
                activity.addContentView(bannerView,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Each stored record is deleted, whether or not it counts as recorded; recorded ones first
     * copy their connection state into RewardState directly, without notifying the status
     * listener.
     */
    private void sendOfflineEvents(Activity activity) {
        if (EventStore.getCount(activity.getApplicationContext()) != 0) {
            for (final EventRecord eventRecord : EventStore.getRecords(activity.getApplicationContext())) {
                if (EventStore.isRecorded(activity.getApplicationContext(), eventRecord)) {
                    RewardState.getInstance().setConnectionState(eventRecord.getConnectionState());
                }
                EventStore.deleteRecord(activity.getApplicationContext(), eventRecord.getId());
            }
        }
    }

    /**
     * Runs on a new thread because getAdvertisingIdInfo blocks; if Play services are absent,
     * Class.forName throws and an empty id is stored instead.
     */
    private void fetchAdvertisingId() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (activity != null) {
                    try {
                        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                        // When limited ad tracking is enabled or no id is returned, an empty
                        // string is stored so a value is always saved.
                        if (!adInfo.isLimitAdTrackingEnabled() && adInfo.getId() != null) {
                            SessionPrefs.saveAdvertisingId(activity.getApplicationContext(), adInfo.getId());
                        } else {
                            SessionPrefs.saveAdvertisingId(activity.getApplicationContext(), "");
                        }
                    }
                    catch (Exception ex) {
                        Log.w("SampleBonusKit", "Advertisement ID is not available");
                        SessionPrefs.saveAdvertisingId(activity.getApplicationContext(), "");
                    }
                }
            }
        }).start();
    }

    /**
     * Closes only the modal and the banner; the portal view is closed separately by closePortal.
     */
    private void removeViews() {
        if (modalView != null) {
            modalView.close();
            modalView = null;
        }

        if (bannerView != null) {
            bannerView.close();
            bannerView = null;
        }
    }

    /**
     * Order matters: network state is recorded and the app code sent before the initial connection
     * state is set, and the stored app code is compared before it is overwritten.
     */
    public void initialize(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            Context context = activity.getApplicationContext();
            RewardState.getInstance().setNetworkConnected(NetworkUtil.isConnected(context));
            RewardState.getInstance().setOffline(!NetworkUtil.isNetworkReady(context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(activity.getApplicationContext());
            }

            String appCode = AppCodeStore.from(context).getAppCode();
            try {
                ApiRequest.sendAppCode(AppConfig.getInstance().getValue("rewardhost"),
                        appCode,
                        DateUtil.formatDate(new Date()), ApiRequest.createCallback());
            }
            catch (UnsupportedEncodingException e) {
                Log.w("SampleBonusKit", "Appcode style is wrong");
            }

            // Starts as OFFLINE even with a valid code; only a successful sync raises it to
            // ONLINE.
            setConnectionState(AppCodeStore.isValid(appCode) ? ConnectionState.OFFLINE : ConnectionState.APPCODEINVALID);

            // The database is opened before the app-code check and closed only after the new code
            // is saved.
            SQLiteDatabase db = new EventDbHelper(context).getWritableDatabase();
            // When the app code differs from the stored one, the server session is reset and
            // queued events are cleared, so events from the previous code are not replayed.
            if (!appCode.equals(SessionPrefs.getAppCode(context))) {
                ApiRequest.resetSession(AppConfig.getInstance().getValue("rewardhost"), ApiRequest.createCallback());
                EventStore.clearRecords(context);
            }

            SessionPrefs.saveAppCode(context, appCode);
            db.close();
            removeViews();
            fetchAdvertisingId();
        }
    }

    /**
     * Events beyond the configured cap are silently dropped, for example the 51st with a cap of
     * 50; a non-numeric cap makes parseInt throw.
     */
    public void recordAction(final String achievementClaimId) {
        if (activity != null) {
            if (EventStore.getCount(activity.getApplicationContext()) < Integer.parseInt(AppConfig.getInstance().getValue("rewardactionofflinecount"))) {
                EventRecord record = EventStore.createRecord(activity.getApplicationContext(), achievementClaimId, new Date());
                EventStore.insertRecord(activity.getApplicationContext(), record);
            }
        }
    }

    /**
     * Both the overlay views and the content spec are closed when either overlay reports it
     * closed.
     */
    @Override
    public void onViewClosed(ContentSpec contentSpec) {
        removeViews();
        contentSpec.close();
    }

    /**
     * RewardState is updated on every call, but the listener and StateReporter are called only
     * while a status listener is registered.
     */
    public void setConnectionState(ConnectionState connectionState) {
        RewardState.getInstance().setConnectionState(connectionState);
        if (RewardState.getInstance().getStatusListener() != null) {
            RewardState.getInstance().getStatusListener().onConnectionChanged(connectionState);
            StateReporter.getInstance().report(connectionState);
        }

        if (connectionState == ConnectionState.APPCODEINVALID) {
            Log.d("SampleBonusKit", "AppCode is invalid! Please check");
        }
    }

    /**
     * Requires connectivity and a non-null view type; any other state or type shows nothing.
     */
    public void showView(ViewRequest viewRequest) {
        if (activity != null) {
            if (NetworkUtil.isConnected(activity.getApplicationContext())) {
                if (viewRequest.getViewType() != null) {
                    switch (viewRequest.getViewType()) {
                        case MODAL:
                            showModal(viewRequest.getContentSpec());
                            break;
                        case BANNER:
                            showBanner(viewRequest.getContentSpec());
                    }
                }
            }
        }
    }

    /**
     * The flag is stored as given; nothing is saved while no activity is held.
     */
    public void setUserOptOut(boolean isOptedIn) {
        if (activity != null) {
            SessionPrefs.setOptOut(activity.getApplicationContext(), isOptedIn);
        }
    }

    /**
     * Unlike removeViews and closePortal, this drops the references without closing the views, so
     * hasActiveViews turns false and new overlays can be created.
     */
    public void releaseViews() {
        portalView = null;
        modalView = null;
        bannerView = null;
    }

    /**
     * A null argument keeps the earlier activity; the sync requests an event call only when the
     * session had expired.
     */
    public void onResume(Activity activity) {
        if (activity != null) {
            this.activity = activity;
        }
        if (RewardState.getInstance().getConnectionState() != ConnectionState.APPCODEINVALID) {
            syncWithServer(refreshSession(this.activity.getApplicationContext()));
        }
    }

    /**
     * Cookies are cleared and a session request sent before RewardActivity starts with the URL
     * under the key weburl.
     */
    public void openWebView(String url) {
        if (activity != null) {
            ApiRequest.clearCookies(activity.getApplicationContext());
            ApiRequest.sendSession(AppConfig.getInstance().getValue("rewardhost"), DateUtil.formatDate(new Date()), ApiRequest.createCallback());
            Intent intent = new Intent(activity, RewardActivity.class);
            intent.putExtra("weburl", url);
            activity.startActivity(intent);
        }
    }

    public boolean isOptedIn() {
        if (activity != null) {
            return SessionPrefs.isOptedIn(activity.getApplicationContext());
        }
        return false;
    }

    /**
     * Registers only when a sync could succeed, with this instance as listener for connectivity
     * broadcasts.
     */
    public void registerNetworkReceiver(Activity activity) {
        if (isReadyToShow() && activity != null) {
            networkReceiver = new NetworkReceiver(this);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            activity.registerReceiver(networkReceiver, filter);
        }
    }

    public void unregisterNetworkReceiver(Activity activity) {
        if (networkReceiver != null && activity != null) {
            activity.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    public boolean isNetworkAvailable() {
        if (activity != null) {
            return DeviceInfo.isDeviceOnline(activity);
        }
        return false;
    }

    /**
     * False without an activity, after the app code is marked invalid, or while NetworkUtil
     * reports the network not ready.
     */
    public boolean isReadyToShow() {
        if (activity != null) {
            return RewardState.getInstance().getConnectionState() != ConnectionState.APPCODEINVALID
                    && NetworkUtil.isNetworkReady(activity.getApplicationContext());
        }
        return false;
    }

    /**
     * The URL is built from the configured host, port and home path; if it is malformed, a warning
     * is logged and nothing opens.
     */
    public void loadPortal() {
        try {
            String url = new UrlBuilder().setHost(AppConfig.getInstance().getValue("rewardhost"))
                    .setPort(AppConfig.getInstance().getValue("rewardapiport"))
                    .setHomePath(AppConfig.getInstance().getValue("rewardhome"))
                    .build();
            openWebView(url);
        }
        catch (UrlFormatException e) {
            Log.w("SampleBonusKit", "Portal URL is wrong");
        }
    }

    /**
     * Like the modal and banner, the portal is not added while any overlay is held.
     */
    public void showPortal() {
        if (activity != null) {
            if (!hasActiveViews()) {
                portalView = new PortalView(activity, this);
                activity.addContentView(portalView,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
    }

    public boolean hasActiveViews() {
        return modalView != null || bannerView != null || portalView != null;
    }

    /**
     * Re-syncs only when the state is not already ONLINE and the configured host is valid; passing
     * false skips the event call and leaves the session time unchanged.
     */
    @Override
    public void onShow() {
        Log.d("SampleBonusKit", "Network Connect");
        if (RewardState.getInstance().getConnectionState() != ConnectionState.ONLINE
                && ApiRequest.isHostValid(AppConfig.getInstance().getValue("rewardhost"))) {
            syncWithServer(false);
        }
    }

    @Override
    public void onHide() {
        Log.d("SampleBonusKit", "Network Disconnect");
        // Losing the network always marks the state OFFLINE, even when the app code was invalid.
        setConnectionState(ConnectionState.OFFLINE);
    }

    /**
     * Closes the portal overlay, then opens the portal URL in the web activity.
     */
    @Override
    public void reloadPortal() {
        closePortal();
        loadPortal();
    }

    @Override
    public void closePortal() {
        if (portalView != null) {
            portalView.close();
            portalView = null;
        }
    }

    @Override
    public void dismissOverlays() {
        removeViews();
    }

}
