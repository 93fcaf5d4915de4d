/*
 * Hosts the game inside a FragmentActivity: setup builds the view tree, the GL surface and
 * renderer and the helper objects, links them back to this engine, then the activity's lifecycle
 * calls are forwarded to those helpers and to registered listeners. Touches arrive through the GL
 * view's onTouchEvent, are mapped into design coordinates by dispatchTouch and queued in the
 * static pendingTouches list under its lock. handleTouchEvent processes one queued event, giving
 * the overlay menu and ranking view first claim before updating touchState, the circular button
 * list and gameLogic. The back key either closes in-game dialogs or shows an exit confirmation
 * fragment, and static helpers keep circular linked lists and one cached analytics Tracker per id.
 */
package jp.obdeTia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GameEngine {
    public GameScene adManager;
    public AdServerRequest gameLogic;
    public TitleUpperIcon hudLayer;
    public TextRenderer viewTransform;
    public RankingView rankingView;
    public HandlerThread loaderThread;
    public Geometry geometry;
    public GLSurfaceView glView;
    /**
     * Stays null until setup creates the layout that holds the GL view.
     */
    public FrameLayout rootLayout = null;
    public SystemHelper prefStore;
    public SoundManager soundPlayer;
    public MessageScreen overlayMenu;
    /**
     * Receives only onStart, onStop and onDestroy, while lifecycleListeners receive onResume,
     * onPause and onDestroy, and secondaryListener receives only onStop.
     */
    public LifecycleListener lifecycleListener = null;
    public Class<?> mainActivityClass;
    public float density;
    public android.support.v4.app.FragmentActivity activity;
    public GameRenderer renderer;
    public DebugFlags debugFlags;
    public int sdkVersion;
    public boolean started = false;
    public String packageName = "";
    public String versionName = "";
    public boolean soundEnabled = true;
    public int frameCount = 0;
    public int viewOffsetY = 0;
    public boolean isLandscape = false;
    public boolean isPortrait = false;
    /**
     * Cleared by onPause, onStop, the back-key exit path and the YES button; set again by onStart,
     * setActive(true) and cancelExit.
     */
    public boolean isForeground = true;
    public boolean hasPendingAction = false;
    public boolean isStopped = false;
    public int shareMode = -1;
    public boolean analyticsOff = false;
    public boolean exitRequested = false;
    public boolean lineInstalled = false;
    public boolean isOffline = false;
    public int friendStat = 0;
    public boolean hasPendingShare = false;
    /**
     * -1 means nothing pending; onStart handles 1 as a plain share and 2 or more as an image share
     * with index twitterState - 2, and onResume resets it to -1 afterwards.
     */
    public int twitterState = -1;
    public String lastMessage = "";
    /**
     * Non-null while the exit confirmation fragment is added; onStop removes it and both dialog
     * buttons null it.
     */
    public ExitDialogFragment exitDialog = null;
    public ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();
    public String title;
    public LifecycleListener secondaryListener = null;
    public ArrayList<ResourceEntry> selfAds = new ArrayList<ResourceEntry>();
    public ArrayList<AdIcon> selfAdIcons = new ArrayList<>();
    public LinkedHashMap<String, String> params = new LinkedHashMap();
    public String userId = "-1";
    /**
     * Overwritten in setup by the first store flag that is set.
     */
    public String storeUrlPrefix = "market://details?id=";
    public boolean testMode = false;
    public String userName = "";
    /**
     * Subtracted in dispatchTouch after scaling, shifting touches into the game's coordinate
     * origin.
     */
    public static float offsetX;
    public static float offsetY;
    public static float scaleX;
    public static float scaleY;
    public static float minScale;
    public static float maxScale;
    public static float dragThreshold;
    public static float tapThreshold;
    public static float swipeSpeed;
    public static float flingSpeed;
    public static int maxPointers;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Recomputed in both setup and onStart so a locale change while stopped is picked up; they
     * choose the exit dialog text.
     */
    public static boolean isJapanese = false;
    public static boolean isKorean = false;
    /**
     * One Tracker per id, filled lazily by getOrCreateTracker, which is synchronized on the class.
     */
    private static HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

    /**
     * action keeps the raw getAction value, pointer index bits included; touchPoints holds one
     * point per pointer, stored at the pointer's index and capped at debugFlags.pointerLimit.
     */
    public static class TouchEventData {
        int action;
        int pointerCount;
        ArrayList<TouchPoint> touchPoints = new ArrayList<TouchPoint>();
    }

    public static class TouchPoint {
        public float x;
        public float y;

        TouchPoint(float px, float py) {
            x = px;
            y = py;
        }
    }

    /**
     * -99999 is the sentinel for "no active touch"; down events overwrite it and release and
     * onStart restore it.
     */
    public static class TouchState {
        public float startX = -99999;
        public float startY = -99999;
        public float prevX = -99999;
        public float prevY = -99999;
        public float currX = -99999;
        public float currY = -99999;
        /**
         * Set to the start position when a release follows little movement, not to a distance.
         */
        public float moveDistanceX = -99999;
        public float moveDistanceY = -99999;
        public boolean dragged = false;
        public int pointerIndex = -1;
        public float velocityX = 0;
        public float velocityY = 0;
    }

    /**
     * Static, so it outlives any one engine; dispatchTouch adds to it under its own monitor, and
     * readers must lock the same object.
     */
    public static ArrayList<TouchEventData> pendingTouches = new ArrayList<TouchEventData>();
    public static TouchState touchState = new TouchState();

    public interface LifecycleListener {
        public void onCreate();

        public void onStart();

        public void onResume();

        public void onPause();

        public void onStop();

        public void onDestroy();
    }

    /**
     * head is null for an empty list, otherwise any node of a circular list.
     */
    public static class ListHead<T> {
        public T head = null;
    }

    /**
     * In a list, next and prev are never null: a single node links to itself; removal and
     * clearList set both back to null.
     */
    public static class ListNode<T> {
        public T next = null;
        public T prev = null;
    }

    /**
     * Hit rectangle for notifyButtons; pressed latches true when a notified state equals pressId
     * while pressOffset is 0.
     */
    public static class TouchArea extends ListNode<TouchArea> {
        public float x;
        public float y;
        public float width;
        public float height;
        public int buttonId;
        public int pressId;
        public int pressOffset;
        public int pressState;
        public boolean pressed;
        public boolean enabled;
    }

    public ListHead<TouchArea> buttonList = new ListHead<TouchArea>();

    /**
     * Returns the app's internal files directory with a fixed image subpath appended, ending in a
     * slash.
     */
    public static String getImageCacheDir(Context context) {
        return context.getFilesDir() + "/mResource/img/";
    }

    /**
     * debugFlags and gameLogic must be assigned before this call, because both are read here
     * without being created.
     */
    public void setup(Class<?> mainActivityClass, android.support.v4.app.FragmentActivity activity, GameScene adManager) {
        this.activity = activity;

        // レイアウトの作成
        rootLayout = new FrameLayout(this.activity);
        rootLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

        // 追加されたView達の幅、高さを全体にするかの設定
        LinearLayout.LayoutParams layoutParamsFW = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.activity.setContentView(rootLayout, layoutParamsFW);// [Android]レイアウトをセットする

        DebugLog.log("aaa");

        // Stored once and reused for version checks elsewhere in the engine.
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        // Window処理フラグの変更(ハードウェアアクセラレーションを有効化)
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            // Hardware acceleration is requested only on Honeycomb and later.
            this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        packageName = this.activity.getPackageName();
        // Both flags are reset first, so at most one language flag comes from the locale; the
        // auOneStore flag forces Japanese whatever the locale.
        isJapanese = false;
        isKorean = false;
        if (debugFlags.auOneStore) {
            isJapanese = true;
        } else {
            if (this.activity.getResources().getConfiguration().locale.getLanguage().equals("ja") == true) {
                isJapanese = true;
            }
            if (this.activity.getResources().getConfiguration().locale.getLanguage().equals("ko") == true) {
                isKorean = true;
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        density = displayMetrics.density;

        DebugLog.log("test", "density=" + displayMetrics.density);
        DebugLog.log("test", "densityDpi=" + displayMetrics.densityDpi);
        DebugLog.log("test", "scaledDensity=" + displayMetrics.scaledDensity);
        DebugLog.log("test", "widthPixels=" + displayMetrics.widthPixels);
        DebugLog.log("test", "heightPixels=" + displayMetrics.heightPixels);
        DebugLog.log("test", "xDpi=" + displayMetrics.xdpi);
        DebugLog.log("test", "yDpi=" + displayMetrics.ydpi);

        // e.g. designWidth 1280 and designHeight 720 set isLandscape; equal sizes fall to the else
        // branch and set isPortrait.
        if (debugFlags.designWidth > debugFlags.designHeight) {
            isLandscape = true;

        } else {
            isPortrait = true;
        }

        // Flags are tested in this order, so if several are set the first one wins; with none set
        // the default prefix is kept.
        if (debugFlags.mmaStore == true) {
            storeUrlPrefix = "mma://app?id=";
        } else if (debugFlags.auOneStore == true) {
            storeUrlPrefix = "http://pass.auone.jp/app/detail?app_id=";
        } else if (debugFlags.amazonStore == true) {
            storeUrlPrefix = "amzn://apps/android?p=";
        } else {
            storeUrlPrefix = "market://details?id=";
        }

        geometry = new Geometry();
        prefStore = new SystemHelper(this);
        viewTransform = new TextRenderer(this);
        rankingView = new RankingView(debugFlags);
        this.adManager = adManager;
        soundPlayer = new SoundManager();

        overlayMenu = new MessageScreen();
        AlarmUtility.registerAlarm(this);
        // フィールド間の相互参照を構築
        gameLogic.attach(this);
        rankingView.attach(this);
        soundPlayer.init(this);
        this.adManager.attach(this);
        overlayMenu.init(this);
        this.mainActivityClass = mainActivityClass;

        // バージョン情報を取得する
        try {
            // If the package is not found the exception is swallowed, leaving versionName as ""
            // and no versionCode saved.
            PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                prefStore.saveInt("versionCode", packageInfo.versionCode);
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // レンダラークラスの生成
        renderer = new GameRenderer();
        renderer.attach(this);

        // Every touch is consumed and passed on with zero offsets, since the GL view fills the
        // root layout.
        glView = new GLSurfaceView(this.activity) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                dispatchTouch(e, 0, 0);
                return true;
            }
        };

        // 非同期ローダースレッドの開始
        loaderThread = new HandlerThread("asyncLoader");
        // Started here and quit in onDestroy, so onDestroy assumes setup ran.
        loaderThread.start();

        viewTransform.initEgl();

        // The renderer is set only once, here; onResume and onPause later call this view's own
        // onResume and onPause.
        glView.setRenderer(renderer);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
        rootLayout.addView(glView, layoutParams);// GLViewのセット

        hudLayer = new TitleUpperIcon(this);

        // Keeps the screen awake while this activity's window is shown, and lets the volume keys
        // change the music stream.
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // タッチキューをクリア
        pendingTouches.clear();
        DataBroadcastReceiver.initialize(this);
        isForeground = true;

        prefStore.decodeSettings();
        // A non-empty result for that package id marks it installed in both this engine and
        // gameLogic.
        if (prefStore.listInstalledPackages("jp.naver.line.android", false).size() > 0) {
            gameLogic.lineInstalled = true;
            lineInstalled = true;
        }

        (new ServerReporter(this)).report();
        (new ServerReporter(this)).reportStart();
        // Each sendEvent returns without sending when its id is empty.
        sendEvent(this.activity, debugFlags.trackingId, "system", "boot", "android");
        sendEvent(this.activity, "UA-00000000-0", "boot", "[a]" + debugFlags.appTag, "os_" + android.os.Build.VERSION.SDK_INT);
        // 5回以上起動させた場合に更新情報を取得する
        if (prefStore.getIntPref("checkL", "playCount", 0) >= 5) {
            gameLogic.fetchServerData();
        }
        // 起動回数をカウントアップする
        prefStore.setIntPref("checkL", "playCount", prefStore.getIntPref("checkL", "playCount", 0) + 1);
    }

    // ===== Lifecycle methods =====

    public void reportLocale() {
        // Reports only in testMode, with analytics and stats enabled, and while the stored
        // "testdaze" value is missing or not 1.
        if (this.analyticsOff == true || debugFlags.skipStats == true) {
            return;
        }

        if (this.testMode == false) {
            return;
        }

        Number m = this.prefStore.loadNumber("testdaze");
        if (m != null) {
            if (m.intValue() == 1) {
                return;
            }
        }

        (new ServerReporter(this)).reportLocale("local", activity.getResources().getConfiguration().locale.getLanguage(), "platform", "android", "os", "" + android.os.Build.VERSION.SDK_INT);
    }

    public void onStart() {
        DebugLog.log("@@@@@ onStart @@@@@");

        // Any touch still queued or in progress when the activity was stopped is discarded, so no
        // drag resumes from stale coordinates.
        pendingTouches.clear();
        touchState.pointerIndex = -1;
        touchState.startX = touchState.prevX = -99999;
        touchState.startY = touchState.prevY = -99999;
        touchState.velocityX = touchState.velocityY = 0.0f;
        touchState.dragged = false;

        isJapanese = false;
        isKorean = false;
        if (debugFlags.auOneStore) {
            isJapanese = true;
        } else {
            if (activity.getResources().getConfiguration().locale.getLanguage().equals("ja") == true) {
                isJapanese = true;
            }
            if (activity.getResources().getConfiguration().locale.getLanguage().equals("ko") == true) {
                isKorean = true;
            }
        }

        if (this.lifecycleListener != null) {
            lifecycleListener.onStart();
        }

        if (adManager != null) {
            adManager.tick();
        }

        this.reportLocale();

        this.isForeground = true;
        isStopped = false;

        overlayMenu.expireIdle();

        if (gameLogic.autoConnectEnabled) {
            gameLogic.autoConnectService();
        }

        // twitterState is set while the activity is away; onStart runs before onResume, so it sees
        // the value before onResume clears it.
        if (twitterState == 1) {
            gameLogic.saveTwitterState("twitter", -1);

            sendEvent(this.activity, debugFlags.trackingId, "system", "social", "twitter");
            sendEvent(this.activity, "UA-00000000-0", "social", "[a]" + debugFlags.appTag, "twitter");
        }

        if (twitterState >= 2) {
            // e.g. twitterState 3 saves image index 1, and the card closes only when
            // saveTwitterState returns true.
            if (gameLogic.saveTwitterState("twitterImage", twitterState - 2)) {
                rankingView.closeCard();
            }

            sendEvent(this.activity, debugFlags.trackingId, "system", "social", "twitter_card");
            sendEvent(this.activity, "UA-00000000-0", "social", "[a]" + debugFlags.appTag, "twitter_card");
        }

        this.gameLogic.onResumeAds();
        this.gameLogic.onResumeNetwork();
    }

    public void onResume() {
        DebugLog.log("@@@@@ onResume @@@@@");

        twitterState = -1;

        glView.onResume();
        if (adManager != null) {
            adManager.refresh();
        }

        for (LifecycleListener listener : lifecycleListeners) {
            listener.onResume();
        }
    }

    public void onPause() {
        DebugLog.log("@@@@@ onPause @@@@@");

        glView.onPause();
        isForeground = false;
        if (soundPlayer != null) {
            soundPlayer.pause();
        }

        if (adManager != null) {
            adManager.preload();
        }

        for (LifecycleListener listener : lifecycleListeners) {
            listener.onPause();
        }
    }

    public void onStop() {
        DebugLog.log("@@@@@ onStop @@@@@");
        // After a normal onPause, isForeground is already false, so sound is not paused a second
        // time.
        if (isForeground == true) {
            isForeground = false;
            if (soundPlayer != null) {
                soundPlayer.pause();
            }
        }

        if (lifecycleListener != null) {
            lifecycleListener.onStop();
        }

        if (adManager != null) {
            adManager.layout();
        }

        this.gameLogic.onStopAds();

        // Removes the exit dialog fragment so it is not left showing once the activity stops.
        if (exitDialog != null) {
            android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();  // [Android]
            ft.remove(exitDialog);  // [Android]
            ft.commit();  // [Android]
            exitDialog = null;
        }

        isStopped = true;

        if (secondaryListener != null) {
            secondaryListener.onStop();
        }
    }

    public void onDestroy() {
        DebugLog.log("@@@@@ onDestroy @@@@@");

        if (adManager != null) {
            adManager.checkState();
        }

        if (lifecycleListener != null) {
            lifecycleListener.onDestroy();
        }

        for (LifecycleListener listener : lifecycleListeners) {
            listener.onDestroy();
        }

        if (soundPlayer != null) {
            soundPlayer.release();
        }
        // Stops the loader thread's message loop; work still queued on it is not run.
        loaderThread.quit();

        gameLogic.release();
    }

    // ===== Back key & Exit dialog =====

    public boolean onBackKey(int keyCode, KeyEvent event) {
        // Every back press is consumed, either to close an in-game dialog, to let gameLogic or
        // adManager handle it, or to show the exit dialog, so the activity never gets it; other
        // keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            {
                if (gameLogic.dialogOpen) {
                    gameLogic.dismissRequested = true;
                    return true;
                } else if (gameLogic.helpOpen) {
                    gameLogic.helpDismissRequested = true;
                    return true;
                } else if (gameLogic.handleBack() == true) {
                    return true;
                } else if (adManager != null && adManager.needsRedraw() == true) {
                    return true;
                } else {
                    // Sound and foreground state are paused before the dialog appears; cancelExit
                    // or the YES button undo or finish this.
                    if (adManager != null) {
                        adManager.preload();
                    }
                    if (soundPlayer != null) {
                        soundPlayer.pause();
                    }
                    isForeground = false;

                    // The fragment transaction runs on the UI thread; onBackKey itself returns
                    // immediately.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            exitDialog = new ExitDialogFragment();
                            exitDialog.setHost(GameEngine.this);
                            android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();  // [Android]
                            ft.add(exitDialog, null);  // [Android]
                            ft.commit();  // [Android]
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * setHost must be called before the fragment is committed, since both callbacks go straight to
     * host.
     */
    public static class ExitDialogFragment extends android.support.v4.app.DialogFragment {  // [Android]
        private GameEngine host;

        public void setHost(GameEngine engine) {
            host = engine;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return host.createExitDialog();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing by cancel, such as back or a touch outside, is handled as NO.
            host.cancelExit();
        }
    }

    /**
     * English is the default text; isJapanese is checked before isKorean.
     */
    Dialog createExitDialog() {
        String textEnd = "Do you want to close this game?";
        if (isJapanese) {
            textEnd = "アプリを終了しますか？";
        } else {
            if (isKorean) {
                textEnd = "어플을 종료합니까?";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);  // [Android]

        builder.setMessage(textEnd).setNeutralButton("ＮＯ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelExit();
            }
        }).setPositiveButton("ＹＥＳ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // gameLogic is notified first, then state is cleared and the activity is finished.
                gameLogic.onExitConfirmed();
                isForeground = false;
                exitDialog = null;
                activity.finish();    // Activityを終了　// [Android]
            }
        });

        return builder.create();
    }

    /**
     * Undoes the pause done when the exit dialog opened: foreground, sound and adManager refresh.
     */
    void cancelExit() {
        isForeground = true;
        exitDialog = null;
        if (soundPlayer != null) {
            soundPlayer.resume();
        }

        // The clear call runs only when auOneStore is set.
        if (debugFlags.auOneStore) {
            adManager.clear();
        }

        if (adManager != null) {
            adManager.refresh();
        }
    }

    // ===== Misc callbacks =====

    public void setActive(boolean active) {
        // Only a switch to active while in the background does anything; false is ignored.
        if (active == true) {
            if (isForeground == false) {
                isForeground = true;
                if (soundPlayer != null) {
                    soundPlayer.resume();
                }
            }
        }
    }

    // ===== Touch dispatch =====

    // タッチ入力を基準解像度の座標系へ変換してキューに追加
    public void dispatchTouch(MotionEvent me, float oX, float oY) {
        // Down events for the first or any extra pointer are time-stamped in gameLogic before
        // mapping.
        int taction = me.getAction();
        switch (taction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                gameLogic.recordTouchTime();
                break;
        }
        TouchEventData teData = new TouchEventData();
        teData.pointerCount = me.getPointerCount();
        teData.action = me.getAction();

        for (int i = 0; i < teData.pointerCount && i < debugFlags.pointerLimit; i++) {
            // Screen pixels become design coordinates, e.g. raw x 500, viewportX 20, scale 1.5 and
            // offsetX 0 give (500 - 20) / 1.5 = 320.
            float sX = (me.getX(i) + oX - viewTransform.viewportX) / viewTransform.scale - offsetX;
            float sY = (me.getY(i) + oY - viewTransform.viewportY) / viewTransform.scale - offsetY;
            teData.touchPoints.add(i, newPoint(sX, sY));
        }
        // Events with no mapped points, e.g. when pointerLimit is 0, are not queued.
        if (teData.touchPoints.size() > 0) {
            synchronized (pendingTouches) { pendingTouches.add(teData); }
        }
    }

    /**
     * Handles one queued event. Button states are 0 for down, 1 for move and 2 for release. The
     * overlay menu and rankingView see the event first, and only when no dialog is open.
     */
    public void handleTouchEvent(TouchEventData tev) {
        // クラス内ローカライズ変数に変換
        int action = tev.action;
        int pointerCount = tev.pointerCount;
        // The pointer index sits in the high byte of action, e.g. 0x0105 is a pointer-down for
        // index 1.
        int pointerIdx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // touchPoints holds no entry at or beyond pointerLimit, so such events are ignored.
        if (pointerIdx >= debugFlags.pointerLimit) {
            return;
        }

        if (gameLogic.dialogOpen == false) {
            // オーバーレイメニューが押下中の場合は以降の処理を行わない
            overlayMenu.onTouch(tev);
            // While the overlay menu holds the press, every event stops here until an up arrives
            // with a single pointer, which releases it.
            if (overlayMenu.pressed) {
                // 最後のリリースで押下状態を解除
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                    if (pointerCount == 1) {
                        overlayMenu.pressed = false;
                    }
                }
                return;
            }
            rankingView.onInput(tev);

            // タッチ保持中は以下の処理を無効化
            if (rankingView.touchHeld) {
                // 最後のリリースで保持状態を解除
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                    if (pointerCount == 1) {
                        rankingView.touchHeld = false;
                    }
                }
                return;
            }
        }
        // When a dialog is open the overlay menu and ranking view are skipped and events go
        // straight here.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                TouchPoint pointD = tev.touchPoints.get(pointerIdx);
                if (pointD == null) {
                    break;
                }

                // start, prev and current positions all begin at the down point with zero
                // velocity.
                touchState.startX = touchState.prevX = touchState.currX = pointD.x;
                touchState.startY = touchState.prevY = touchState.currY = pointD.y;
                touchState.velocityX = touchState.velocityY = 0.0f;
                touchState.dragged = false;
                touchState.pointerIndex = 0;

                notifyButtons(0, (int) pointD.x, (int) pointD.y);// ボタンの判定（押下）
                gameLogic.onTouchDown(pointerIdx, (int) pointD.x, (int) pointD.y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                TouchPoint pointU = tev.touchPoints.get(pointerIdx);
                if (pointU == null) {
                    break;
                }

                // Moves overwrite startX and startY but not currX, so this measures from the last
                // move back to the down point, e.g. down at (100,100) then a move to (104,103)
                // gives 5.
                float delta = prefStore.distance(touchState.startX, touchState.startY, touchState.currX, touchState.currY);

                // A distance under 10 sets dragged and stores the start position, e.g. (104,103)
                // in the trace above.
                if (delta < 10 && touchState.pointerIndex < 10) {
                    touchState.dragged = true;
                    touchState.moveDistanceX = touchState.startX;
                    touchState.moveDistanceY = touchState.startY;
                }
                // 座標の初期化
                touchState.pointerIndex = -1;
                // Restores the sentinel so the next down starts from fresh coordinates.
                touchState.startX = touchState.prevX = -99999;
                touchState.startY = touchState.prevY = -99999;

                notifyButtons(2, (int) pointU.x, (int) pointU.y);// ボタンの判定（リリース）
                gameLogic.onTouchUp(pointerIdx, (int) pointU.x, (int) pointU.y);
                break;
            case MotionEvent.ACTION_MOVE:
                // 複数座標の処理
                for (int i = 0; i < pointerCount && i < debugFlags.pointerLimit; i++) {
                    TouchPoint pointM = tev.touchPoints.get(i);
                    if (pointM == null) {
                        break;
                    }

                    touchState.startX = pointM.x;
                    touchState.startY = pointM.y;

                    notifyButtons(1, (int) pointM.x, (int) pointM.y);// ボタンの判定
                    gameLogic.onTouchMove(i, (int) pointM.x, (int) pointM.y);
                }
                break;
        }
        return;
    }

    /**
     * state is 0 for down, 1 for move and 2 for release; every enabled button under the point
     * records it.
     */
    public void notifyButtons(int state, int x, int y) {
        // 入力されたX,Y座標をリストのボタン達と比較する
        TouchArea button = buttonList.head;
        // The list is circular, so the walk stops on returning to head, visiting each node once;
        // an empty list does nothing.
        while (button != null) {
            if (button.enabled) {
                // Bounds are strict, e.g. x 100 and width 50 accept 101 to 149 but not 100 or 150.
                if (button.x < x && x < button.x + button.width) {
                    if (button.y < y && y < button.y + button.height) {
                        button.pressState = 0;
                        button.buttonId = state;

                        if (button.pressId == state && button.pressOffset == 0) {
                            // pressed is only ever set here, never cleared, so its owner must
                            // reset it after reading.
                            button.pressed = true;
                        }
                    }
                }
            }
            button = button.next;
            if (button == buttonList.head) {
                break;
            }
        }
    }

    // API 16以降はsetBackground、それ以前はsetBackgroundDrawableを使う
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable drawable) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    // 16以降に対応しているsetImageAlphaメソッド
    // 16以降で正規メソッドは非推奨となったので
    // バージョンによって分岐する
    @SuppressLint("NewApi")
    public static void setImageAlpha(ImageView view, int alpha) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageAlpha(alpha);
        } else {
            view.setAlpha(alpha);
        }
    }

    public static TouchPoint newPoint(float x, float y) {
        return new TouchPoint(x, y);
    }

    /**
     * Appends at the tail, just before head; e.g. adding B to a one-node list A links A and B to
     * each other both ways.
     */
    public static void addNode(ListNode node, ListHead list) {
        if (list.head == null) {
            node.prev = node.next = node;
            list.head = node;
        } else {
            ListNode listHead = (ListNode) list.head;
            node.next = listHead;
            node.prev = listHead.prev;
            ((ListNode) listHead.prev).next = node;
            listHead.prev = node;
        }
    }

    /**
     * Every node's links are set to null so no node keeps the others reachable, then the list is
     * marked empty.
     */
    public static void clearList(ListHead list) {
        if (list.head == null) {
            return;
        } else {
            ListNode listHead = (ListNode) list.head;
            ListNode i = listHead;
            do {
                ListNode next = (ListNode) i.next;
                i.prev = i.next = null;
                i = next;
            } while (i != listHead);

            list.head = null;
        }
    }

    /**
     * The node must belong to this list; a node linked to itself was the only one and empties the
     * list, and removing head moves head to the next node.
     */
    public static void removeNode(ListNode node, ListHead list) {
        if (list.head == null) {
            return;
        } else {
            ((ListNode) node.prev).next = node.next;
            ((ListNode) node.next).prev = node.prev;
            if (node == node.next) {
                list.head = null;
            } else if (node == list.head) {
                list.head = node.next;
            }
            node.prev = node.next = null;
        }
    }

    /**
     * Walks once around until next returns to head; an empty list gives 0.
     */
    public static int countNodes(ListHead list) {
        ListNode listHead = (ListNode) list.head;
        int i = 0;
        ListNode listNode = listHead;
        while (listNode != null) {
            i++;
            listNode = ((ListNode) listNode.next == listHead) ? null : (ListNode) listNode.next;
        }

        return i;
    }

    /**
     * Screen name and reporting options are set again on each call, even for a cached tracker.
     */
    public static Tracker getTracker(Context context, String appId) {
        Tracker tracker = getOrCreateTracker(context, appId);
        if (tracker != null) {
            tracker.setScreenName("MAIN");
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            System.out.println("enableAdvertisingIdCollection " + appId);
        }

        return tracker;
    }

    // 計測サーバへイベントを送信します
    public static void sendEvent(Context context, String appId, String category, String action, String label) {
        // An empty id turns analytics off for that call.
        if (appId.length() == 0 || appId.equals("") == true) {
            return;
        }
        Tracker tracker = getTracker(context, appId);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    // 計測サーバへイベントを送信します(long)
    public static void trackEvent(Context context, String appId, String category, String action, String label, long value) {
        // Same as sendEvent with a numeric value attached.
        if (appId.length() == 0 || appId.equals("") == true) {
            return;
        }
        Tracker tracker = getTracker(context, appId);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    private synchronized static Tracker getOrCreateTracker(Context context, String appId) {
        if (trackers.containsKey(appId) == false) {
            // Created at most once per id; later calls return the cached tracker.
            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(appId);
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(appId, tracker);
        }
        return trackers.get(appId);
    }

}
