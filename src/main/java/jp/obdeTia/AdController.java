/*
 * Runs the game's advertising from one integer table, adConfig, whose entries act both as on/off
 * switches and as relative weights for random picks. attach seeds the table with regional defaults
 * and starts the ad SDKs whose keys are configured. update then asks the ad server for overrides,
 * and applyConfigRules zeroes any entry that the OS level or a blank key cannot serve.
 * pickWeightedAd turns a name group into one choice, which reset, isFinished, collide and
 * needsRedraw route to the matching SDK on the UI thread. The inherited paused and running flags,
 * with adsPaused, gate what may show, while tick, layout, preload, refresh and checkState forward
 * start, stop, pause, resume and destroy calls to the SDKs.
 */
package jp.obdeTia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileIconParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import jp.tjkapp.adfurikunsdk.AdfurikunWallAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieInterData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

public class AdController extends GameScene {
	/**
	 * Each array names the adConfig keys of one ad group. pickWeightedAd draws within one group
	 * and tests candidates in array order. attach zeroes the keys of five of these groups before
	 * it applies defaults.
	 */
	static final String[] adNetworkNames = new String[]{ "adMob","nend","iMobile","adfuri","facebook"};
	static final String[] wallAdNames = new String[]{ "wallAMOAD","wallADFURI","wallIMOBILE","wallCBOOST","PRadmob"};
	static final String[] cutinAdNames = new String[]{ "cutADFURI","cutADMOB","cutIMOBILE","cutDTAP","cutCBOOST","cutFACEBOOK"};
	static final String[] endAdNames = new String[]{ "endADFURI"};
	static final String[] iconAdNames = new String[]{ "iconAST","iconIMOBILE","iconDTAP","iconADFURI"};
	static final String[] panelAdNames = new String[]{ "panelADFURI","panelFACEBOOK"};
	static final String[] bannerAdNames = new String[]{ "adfuri250","nend250","adGene250"};

	/**
	 * Values are read through getConfigInt, where a missing key counts as 0. parseServerConfig
	 * writes the map from a worker thread started in loadAdServerData, while runnables on the UI
	 * thread read it.
	 */
	private ConcurrentHashMap<String, Integer> adConfig = new ConcurrentHashMap<String, Integer>();
	private AdEventListener admobListener;
	/**
	 * Built lazily on the UI thread by loadAdmobInterstitial and reused afterwards; stays null
	 * when admobUnitId is empty.
	 */
	private InterstitialAd admobInterstitial = null;
	private DebugFlags appConfig;
	/**
	 * Keyed by caller-chosen ids: drawRect adds, setMode and checkState remove, and isActive looks
	 * only at id 0.
	 */
	public HashMap<Integer,BannerAdController> banners = new HashMap<Integer,BannerAdController>();
	private boolean adIconsHidden = false;
	/**
	 * Keyed by iconId * 100 + slot, so key / 100 gives the network block (1, 3 or 4 from collide,
	 * 4 holding an AdfurikunLayout) and key % 100 gives the slot. deleteAllAdIcons and onResume2
	 * leave slots 10 and above alone.
	 */
	private HashMap<Integer,FrameLayout> iconLayouts = new HashMap<Integer,FrameLayout>();
	/**
	 * Holds the exit animation that deleteAdIconsWithAnimation started for a key. collide treats a
	 * present entry as an icon to rebuild, and it is the only place that removes entries.
	 */
	private HashMap<Integer,ObjectAnimator> iconAnimators = new HashMap<Integer,ObjectAnimator>();
	private boolean skipNextEndAd = false;
	/**
	 * Set for any wall pick in reset. It is cleared either by the iMobile wall callbacks or by
	 * refresh, which then counts the wall toward CUTinWALL.
	 */
	private boolean wallShowing = false;
	/**
	 * While this is true, refresh leaves wall counting to the iMobile close callback.
	 */
	boolean imobileWallOpen = false;
	boolean adsEnabled = true;
	boolean adsPaused = false;
	boolean admobOpened = false;
	/**
	 * Keeps loadAdServerData from starting a second request while one is in flight.
	 */
	private boolean loadingAdData = false;
	/**
	 * Decremented before each delayed retry. Starting from the reset value 1, a failure allows one
	 * retry; a second failure stops the chain until a success resets it.
	 */
	private int retryCount = 1;
	public boolean opEnded = false;
	/**
	 * Count closed walls and ranking calls toward the CUTinWALL and CUTinRANK thresholds; each
	 * resets to 0 when its cut-in fires.
	 */
	private int cutinWallCount;
	private int cutinRankCount;
	private boolean reviewAllowed = true;
	int sessionCount = 0;
	boolean adStopped = false;
	boolean adsDeleteBought = false;
	int adSequence = 0;
	int adPickSeed = 0;
	private boolean rewardPending = false;
	private AdfurikunMovieInter movieInterAd;
	private AdfurikunMovieReward movieRewardAd;
	HashMap<Integer, FrameLayout> iconLayoutsToRemove = new HashMap<Integer,FrameLayout>();
	private GameEngine gameContext;

	HashMap<Integer, String> bannerNameById = new HashMap<Integer,String>();

	HashMap<Integer, Boolean> iconFlagById = new HashMap<Integer,Boolean>();

	/**
	 * Seeded in attach, so the first back cut-in waits a full CUTinBACK interval after start-up.
	 */
	private long lastBackCutinTime;

	/**
	 * After initAbTest this holds "A" or "B", persisted under adABtestType; abTestGroup receives
	 * the server's answer for that type.
	 */
	private String abTestType = "";
	private int abTestGroup = 0;
    TJPlacement tapjoyPlacement;

	/**
	 * True only while a prefStore dialog is showing and gameLogic is not in play. showBackCutin
	 * and onStop2 return early on true, and setFullscreen restarts banners only on false.
	 */
	public boolean canShowAd() {
		return gameContext.prefStore.isDialogShowing() && !gameContext.gameLogic.inPlay;
	}
	/**
	 * Must run before the other members, because it sets gameContext and appConfig, which they
	 * dereference. adConfig is built in layers: every group key to 0, then the regional defaults,
	 * then applyConfigRules last, so a default weight for a network lacking its id or OS support
	 * ends up 0. A stored Ads value of 1 sets paused, which makes loadAdServerData and resumeGame
	 * return early and canSkip false.
	 */
	@Override
	public void attach(GameEngine g) {
		this.gameContext = g;
		appConfig = g.debugFlags;
		admobListener = new AdEventListener(this.gameContext);
	    DebugLog.log("adTrace", new Object[]{"AdController"});
		Number adsFl = this.gameContext.prefStore.loadNumber("Ads");
		if (adsFl != null && adsFl.intValue() == 1){
			paused = true;
		}

	    lastBackCutinTime = System.currentTimeMillis();

		// used and jishaAd hold defaults that a server reply may replace. parseServerConfig turns
		// ads off when used is outside 1 to 3, and copies jishaAd into phase.
		adConfig.put("used", 1);
		adConfig.put("jishaAd", 2);
		for (int i = 0; i < adNetworkNames.length; ++i){
	        adConfig.put(adNetworkNames[i], 0);
		}
		for (int i = 0; i < wallAdNames.length; ++i) {
	        adConfig.put(wallAdNames[i], 0);
		}
		for (int i = 0; i < cutinAdNames.length; ++i) {
	        adConfig.put(cutinAdNames[i], 0);
		}
		for (int i = 0; i < iconAdNames.length; ++i) {
	        adConfig.put(iconAdNames[i], 0);
		}
		for (int i = 0; i < bannerAdNames.length; ++i) {
	        adConfig.put(bannerAdNames[i], 0);
		}

	    // With adfuriOnly, only the adfuri banner weight is set and no SDK is started here.
	    // isPaused, reset, isFinished and canShowAdIcons also return early on that flag.
	    if (appConfig.adfuriOnly) {
	    	adConfig.put(adNetworkNames[adNetworkNames.length-2], 50); // adfuri
	    } else {
	    	// The defaults leave one candidate per group. For Japanese users, wallADFURI is the
	    	// only nonzero wall, so reset picks it until the server changes weights. Elsewhere,
	    	// PRadmob is the only wall and cutADMOB the only cut-in.
	    	if (GameEngine.isJapanese) {
	    		adConfig.put( "adfuri", 50);
	    		adConfig.put( "adfuri250", 50);
	    		adConfig.put( "cutADFURI", 1);
	    		adConfig.put( "endADFURI", 1);
	    		adConfig.put( "wallADFURI", 10);
	    		adConfig.put( "iconAST", 1);
	    		adConfig.put( "panelADFURI", 1);
	    		adConfig.put( "panelFACEBOOK", 9999);
	    		adConfig.put( "PRadmob", 0);
	    	} else {
	    		adConfig.put( "adMob", 50);
	    		adConfig.put( "adfuri250", 50);
	    		adConfig.put( "cutADMOB", 1);
	    		adConfig.put( "endADFURI", 1);
	    		adConfig.put( "iconDTAP", 1);
	    		adConfig.put( "panelADFURI", 1);
	    		adConfig.put( "PRadmob", 1);
	    	}
    	    // Thresholds for event-driven cut-ins. With CUTinRANK 3, release shows a cut-in on
    	    // every third call; with CUTinWALL 3, the third counted wall triggers one.
    	    adConfig.put( "CUTinGAME", 5);
    	    adConfig.put( "CUTinRANK", 3);
    	    adConfig.put( "CUTinWALL", 3);
	        // Chartboost starts only when an app id is set. The interstitial cached at the Home
	        // Screen location is the one isFinished later checks and shows.
	        if (appConfig.chartboostAppId.length() > 0) {
	        	Chartboost.startWithAppId(gameContext.activity, appConfig.chartboostAppId, appConfig.chartboostSignature);
	        	final String LOCATION_HOME_SCREEN = "Home Screen";
	         	// The delegate only logs; after a load failure, a new cache request comes only
	         	// from isFinished when a Chartboost pick finds nothing ready.
	         	Chartboost.setDelegate(new ChartboostDelegate() {
        		    @Override
        		    public void didCacheInterstitial(String location) {
        		    	DebugLog.log("adTrace", new Object[]{"Chartboost didCacheInterstitial"});
        		    }
        		    @Override
        		    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        		    	DebugLog.log("adTrace", new Object[]{"Chartboost didFailToLoadInterstitial", error});
        		    }
        		});
	        	Chartboost.onCreate(gameContext.activity);
	            Chartboost.setShouldRequestInterstitialsInFirstSession(true);
	    	    Chartboost.setShouldPrefetchVideoContent(true);
	        	Chartboost.cacheInterstitial(LOCATION_HOME_SCREEN);
	    	}

	    	// Two settings are registered under the same key and differ only in the last label.
	    	// isFinished uses index 0 and needsRedraw uses index 1.
	    	if (appConfig.adfuriInterKey.length() > 0) {
		    	AdfurikunIntersAd.addIntersAdSetting(gameContext.activity, appConfig.adfuriInterKey,
		    			GameEngine.isJapanese ? "オススメアプリ" : "HOT APP", 1, 0, GameEngine.isJapanese ? "チェックする" : "Check it", "");
		    	AdfurikunIntersAd.addIntersAdSetting(gameContext.activity, appConfig.adfuriInterKey,
		    			GameEngine.isJapanese ? "オススメアプリ" : "HOT APP", 1, 0, GameEngine.isJapanese ? "チェックする" : "Check it", GameEngine.isJapanese ? "アプリ終了" : "END the App");
	    	}
	    	if (appConfig.adfuriWallKey.length() > 0) {
		    	AdfurikunWallAd.initializeWallAdSetting(gameContext.activity, appConfig.adfuriWallKey);
		    }
	    	if (appConfig.adfuriRewardKey.length() > 0) {
		    	// The reward video reports start, finish and close to gameLogic; a failed play is
		    	// only logged.
		    	movieRewardAd = new AdfurikunMovieReward(appConfig.adfuriRewardKey, gameContext.activity);
				movieRewardAd.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener(){
					@Override
					public void onAdClose(MovieData movieData) {
						handleClose((MovieRewardData)movieData);
					}
					@Override
					public void onFailedPlaying(MovieData movieData) {
						handleFailed((MovieRewardData)movieData);
					}
					@Override
					public void onFinishedPlaying(MovieData movieData) {
						handleFinished((MovieRewardData)movieData);
					}
					@Override
					public void onStartPlaying(MovieData movieData) {
						handleStart((MovieRewardData)movieData);
					}
					public void handleStart(MovieRewardData movieRewardData) {
				        DebugLog.log("adTrace", new Object[]{"adfuriVideo Start "});
				        gameContext.gameLogic.onAdStart();
					}
					public void handleFinished(MovieRewardData movieRewardData) {
				        DebugLog.log("adTrace", new Object[]{"adfuriVideo Finished "});
				        gameContext.gameLogic.onAdFinished();
				    }
					public void handleClose(MovieRewardData movieRewardData) {
				        gameContext.gameLogic.onAdClose();
				    }
					public void handleFailed(MovieRewardData movieRewardData) {
						DebugLog.log("adTrace", new Object[]{"adfuriVideo onFailedPlaying "+movieRewardData.adnetworkName});
				    }
					@Override
					public void onPrepareSuccess() {
						DebugLog.log("adTrace", new Object[]{"adfuriVideo onPrepareSuccess"});
					}
					@Override
					public void onPrepareFailure(AdfurikunMovieError adfurikunMovieError) {
				    	DebugLog.log("adTrace", new Object[]{"adfuriIntersVideo onPrepareFailure "+adfurikunMovieError.errorType});
				    	// A failed preparation schedules another load one minute later, repeating
				    	// for as long as preparation fails. The null check ends the chain once
				    	// checkState has destroyed and cleared the player. The Handler binds to
				    	// the looper of the thread running this callback.
				    	new Handler().postDelayed(new Runnable() {
				    	    public void run() {
				            	if (movieRewardAd != null){
				            		movieRewardAd.load();
				            	}
				    	    }
				    	}, 60000);
					}
				});
				movieRewardAd.load();
		    }
	    	if (appConfig.adfuriMovieInterKey.length() > 0) {
		    	// The interstitial video only logs its events. isFinished plays it for cutADFURI
		    	// picks when it is prepared, and failed preparations retry every 60 seconds, as
		    	// with the reward video.
		    	movieInterAd = new AdfurikunMovieInter(appConfig.adfuriMovieInterKey, gameContext.activity);
				movieInterAd.setAdfurikunMovieInterListener(new AdfurikunMovieInterListener(){
					@Override
					public void onAdClose(MovieData movieData) {
						handleClose((MovieInterData)movieData);
					}
					@Override
					public void onFailedPlaying(MovieData movieData) {
						handleFailed((MovieInterData)movieData);
					}
					@Override
					public void onFinishedPlaying(MovieData movieData) {
						handleFinished((MovieInterData)movieData);
					}
					@Override
					public void onStartPlaying(MovieData movieData) {
						handleStart((MovieInterData)movieData);
					}
					public void handleClose(MovieInterData movieInterData) {
				        DebugLog.log("adTrace", new Object[]{"adfuriVideo_inters onAdClose "});
				    }
					public void handleFailed(MovieInterData movieInterData) {
				        DebugLog.log("adTrace", new Object[]{"adfuriVideo_inters onFailedPlaying "});
				    }
					public void handleFinished(MovieInterData movieInterData) {
					    DebugLog.log("adTrace", new Object[]{"adfuriVideo_inters onFinishedPlaying "});
					}
					@Override
					public void onPrepareSuccess() {
						DebugLog.log("adTrace", new Object[]{"adfuriVideo_inters onPrepareSuccess "});
					}
					@Override
					public void onPrepareFailure(AdfurikunMovieError adfurikunMovieError) {
						DebugLog.log("adTrace", new Object[]{"adfuriVideo_inters onPrepareFailure "+adfurikunMovieError.errorType});
						new Handler().postDelayed(new Runnable() {
				    	    public void run() {
				            	if (movieInterAd != null){
				            		movieInterAd.load();
				            	}
				    	    }
				    	}, 60000);
					}
					public void handleStart(MovieInterData movieInterData) {
				        DebugLog.log("adTrace", new Object[]{"adfuriIntersVideo onStartPlaying "});
				    }
				});
				movieInterAd.load();
		    }
	    	// Inline and icon spots are only registered here. The icon spot is started and stopped
	    	// by onPause2, onResume2 and the icon exit animation; inline spots follow preload and
	    	// refresh through stopAll and startAll.
	    	if(appConfig.imobileInlineSpotId.length() > 0) ImobileSdkAd.registerSpotInline(
		        		gameContext.activity,
		        		appConfig.imobilePublisherId,
		        		appConfig.imobileMediaId,
		        		appConfig.imobileInlineSpotId);
	    	if(appConfig.imobileIconSpotId.length() > 0) ImobileSdkAd.registerSpotInline(
	        		gameContext.activity,
	        		appConfig.imobilePublisherId,
	        		appConfig.imobileMediaId,
	        		appConfig.imobileIconSpotId);
	    	// Full-screen spots are registered and started at launch, so they can load before
	    	// showImobileWall or isFinished asks for them.
	    	if(appConfig.imobileWallSpotId.length() > 0){
		        DebugLog.log("adTrace", new Object[]{"local.IMOBILE_WALL_ID"+appConfig.imobileWallSpotId});
	    		ImobileSdkAd.registerSpotFullScreen(
		        		gameContext.activity,
		        		appConfig.imobilePublisherId,
		        		appConfig.imobileMediaId,
		        		appConfig.imobileWallSpotId
		        		);
		        ImobileSdkAd.start(appConfig.imobileWallSpotId);
	    	}
	    	if (appConfig.imobileFullscreenSpotId.length() > 0) {
	    		ImobileSdkAd.registerSpotFullScreen(
			        		gameContext.activity,
			        		appConfig.imobilePublisherId,
			        		appConfig.imobileMediaId,
			        		appConfig.imobileFullscreenSpotId);
		        ImobileSdkAd.start(appConfig.imobileFullscreenSpotId);
	    	}
	    	appConfig.dtapPlacement.length();
		    System.out.println("local.TAPJOY_KEY.length() "+appConfig.tapjoyKey.length());
	    	// exited is cleared here only when Tapjoy connects. requestTapjoyBalance needs it
	    	// false to run, while the delayed retry in loadAdServerData needs it true.
	    	if (appConfig.tapjoyKey.length() > 0) {
	    		exited = false;
                Tapjoy.connect(gameContext.activity, appConfig.tapjoyKey, null, admobListener);
                Tapjoy.setDebugEnabled(DebugFlags.enabled);
		    }
	    	// Outside the Japanese locale the reward key is blanked, so the reward SDK is not
	    	// started and the rewardAppKey checks in tick, preload, refresh and checkState all
	    	// skip it.
	    	if (!GameEngine.isJapanese){
	    	    appConfig.rewardAppKey = "";
	    	}
	    	if(appConfig.rewardAppKey.length() > 0){
				// Only an unclaimed achievement reaches game code, through
				// showUnclaimedAchievement; the other status callbacks just log.
				jp.co.sample.reward.sdk.core.RewardState.getInstance().setStatusListener(new jp.co.sample.reward.sdk.core.RewardState.StatusListener() {
					//獲得できていないリワード情報が受け取り準備完了となった場合に呼び出される
					@Override
                    public void onUnclaimedAchievement(org.json.JSONObject achievement) {
                    	gameContext.gameLogic.showUnclaimedAchievement();
	                 	DebugLog.log("onUnclaimedAchievement");
                    }

					@Override
                    public void onUserUpdated(org.json.JSONObject user) {
	                 	DebugLog.log("onUserUpdated");
                    }

					@Override
                    public void onConnectionChanged(jp.co.sample.reward.sdk.core.state.ConnectionState state) {
	                 	DebugLog.log("onSDKStateChanged");
                    }
				});
		        jp.co.sample.reward.sdk.data.config.AppConfig.getInstance().put("rewardappcode", appConfig.rewardAppKey);
		        jp.co.valvilio.reward.sdk.RewardSdk.getInstance().initialize(gameContext.activity);
		    }
	    	appConfig.facebookKey.length();
	    	appConfig.extraKey.length();
	    	initAbTest();
    	}

    	// Runs in both modes. It returns at once when admobUnitId is empty; otherwise it queues
    	// the first interstitial load on the UI thread.
    	loadAdmobInterstitial();
		// Applied after the defaults, so they cannot switch on a network that lacks its id or OS
		// support.
		applyConfigRules();
    }

	/**
	 * Marks the opening as finished and fetches server settings. setFullscreen(false) runs while
	 * opEnded may still be false, so on the first call it only clears adsPaused and skips its
	 * banner-restart branch, which needs opEnded.
	 */
	@Override
    public void update(){
    	DebugLog.log("adTrace",new Object[]{"OPEndAndAdStart()"});
    	setFullscreen(false);
     	opEnded = true;
     	loadAdServerData();
    }

	/**
	 * Does nothing while paused or while a request is in flight. In adfuriOnly mode it only starts
	 * the banners; otherwise it posts local (j or e) and appName to adServerDataLoad.php and
	 * applies the reply.
	 */
	private void loadAdServerData() {
	    DebugLog.log("adTrace",new Object[]{"サバからアドデータ取得？  OP終:"+opEnded,
	    		"  広告除去:"+paused,
	    		"  取得中:"+loadingAdData});
		if (paused) return;
	    if (loadingAdData) return;
	    if (appConfig.adfuriOnly){
	    	for(BannerAdController ad : banners.values()){
	        	ad.startAds();
	        }
	    } else {
			loadingAdData = true;
			// An empty appName falls back to defaultAppName before it is sent, the same fallback
			// that initAbTest applies.
			if (appConfig.appName.length() == 0) appConfig.appName = appConfig.defaultAppName;
			AdServerRequest.prepare(gameContext, new AdServerRequest.ApiRequest("adServerDataLoad.php"){
				@Override
				public void onSuccess() {
					// The reply is parsed on a new thread, so adConfig writes and banner startAds
					// calls happen off the main thread. loadingAdData is cleared only after all of
					// that is done, which keeps later calls out until then.
					new Thread(new Runnable() {//非同期処理
						@Override
						public void run() {
					  	  DebugLog.log("adTrace",new Object[]{"アドデータ取得 成功 "+AdData.response});
					  	  parseServerConfig(request.body); // this reply: AdData.response is the latest of any request
					  	  for(BannerAdController ad : banners.values()){
					          // failCount is reset before startAds, so each banner starts from a
					          // clean failure count under the new settings.
					          ad.failCount = 0;
					          ad.startAds();
					      }
					  	  retryCount = 1;
					  	  loadingAdData = false;
						}
					}).start();
				}
				@Override
				public void onFailure() {
				    DebugLog.log("adTrace",new Object[]{"アドデータ取得 敗 "+AdData.response});
				    // Passing null returns at once, so the existing values in adConfig stay in
				    // force.
				    parseServerConfig((String)null);
				    loadingAdData = false;
				    Handler handler = new Handler();
				    handler.postDelayed(new Runnable(){
					          public void run(){
					        	  // The retry comes 100 seconds later and only while exited is
					        	  // true. retryCount goes from 1 to 0 and a new request starts; a
					        	  // second failure takes it to -1 and the chain stops until a
					        	  // success resets it to 1.
					        	  if (exited) {
					        		  retryCount--;
					        		  if(retryCount>=0)loadAdServerData();
					        	  }
					          }
				    }, 100 * 1000);
				}
			}).addParam("local",GameEngine.isJapanese ? "j" : "e")
			.addParam("appName",appConfig.appName)
			.execute();
	    }
	}

	/**
	 * The body is a flat tilde-joined list that alternates key and integer value, so
	 * "used~1~cutADMOB~3" sets used to 1 and cutADMOB to 3. Null input changes nothing. A
	 * non-integer value ends parsing at that pair, keeping earlier pairs and dropping later ones,
	 * but the rules below still run.
	 */
	void parseServerConfig(String bodyString) {
		if (bodyString == null) return;
		String[] lines = bodyString.split("~");
		if (lines == null) return;
		try{
			// Stepping by two up to length - 1 drops an unpaired last token. For example, "a~1~b"
			// splits into three parts, so only i = 0 runs.
			for (int i=0; i<lines.length-1; i+=2){
				DebugLog.log(lines[i],lines[i+1]);
				adConfig.put(lines[i], Integer.parseInt(lines[i+1]));
			}
		}catch(NumberFormatException e){
		}

		// used 0 or 5 sets adsEnabled false, which isLoaded reports. canSkip refuses cut-ins and
		// icons separately, and only when used is 0.
		adsEnabled = true;
	    if (getConfigInt("used") != 1 && getConfigInt("used") != 2 && getConfigInt("used") != 3){
			adsEnabled = false;
	    }
	    // Runs again after every merge, so server values cannot turn on a network the device or
	    // configuration cannot serve.
	    applyConfigRules();

	    phase = getConfigInt("jishaAd");

	    reviewAllowed = true;
	    // Only the exact value -1 turns reviews off; a missing key reads as 0 and keeps them
	    // allowed.
	    if (getConfigInt("review") == -1){
			reviewAllowed = false;
		}
	    boolean debug = DebugFlags.enabled;
	}
	/**
	 * Apart from the _wallADFURI copy, every step here only writes 0, so the result is never more
	 * permissive than the input.
	 */
	private void applyConfigRules() {
		// The override is copied first so the key and OS checks below still win. A server
		// _wallADFURI of 20 with a blank adfuriWallKey leaves wallADFURI at 0.
		if (adConfig.containsKey("_wallADFURI")){
			adConfig.put("wallADFURI", adConfig.get("_wallADFURI") );
	    }
	    // Below GINGERBREAD, adMob, cutADMOB and wallAMOAD are zeroed. Below GINGERBREAD_MR1, the
	    // six Adfurikun and iMobile keys listed next are zeroed too.
	    if (gameContext.sdkVersion < Build.VERSION_CODES.GINGERBREAD) {
	        adConfig.put("adMob", 0);
	        adConfig.put("cutADMOB", 0);
	        adConfig.put("wallAMOAD", 0);
	    }
	    if (gameContext.sdkVersion < Build.VERSION_CODES.GINGERBREAD_MR1) {
	        adConfig.put("cutADFURI", 0);
	        adConfig.put("endADFURI", 0);
	        adConfig.put("wallADFURI", 0);
	        adConfig.put("adfuri", 0);
	        adConfig.put("iMobile", 0);
	        adConfig.put("wallIMOBILE", 0);
	    }
	    if (appConfig.nendKey.length() == 0) {
	    	adConfig.put("nend", 0);
	    }
	    if (appConfig.nend250Key.length() == 0) {
	    	adConfig.put("nend250", 0);
	    }
	    if (appConfig.imobileInlineSpotId.length() == 0) {
	    	adConfig.put("iMobile", 0);
	    }
	    if (appConfig.imobileWallSpotId.length() == 0) {
	    	adConfig.put("wallIMOBILE", 0);
	    }
	    if (appConfig.imobileFullscreenSpotId.length() == 0) {
	    	adConfig.put("cutIMOBILE", 0);
	    }
	    if (appConfig.iconAstKey.length() == 0) {
	    	adConfig.put("iconAST", 0);
	    }
	    // adfuriOnly mode checks only adfuriAppKey. The normal mode checks the first entry of each
	    // Adfurikun key array plus the interstitial and wall keys.
	    if (appConfig.adfuriOnly) {
		    if (appConfig.adfuriAppKey.length() == 0) {
	    		adConfig.put("adfuri", 0);
		    }
	    } else {
		    if (appConfig.adfuriBannerKeys[0].length() == 0) {
	    		adConfig.put("adfuri", 0);
		    }
		    if (appConfig.adfuriInterKey.length() == 0) {
	    		adConfig.put("cutADFURI", 0);
	    		adConfig.put("endADFURI", 0);
		    }
		    if (appConfig.adfuriWallKey.length() == 0) {
	    		adConfig.put("wallADFURI", 0);
		    }
		    if (appConfig.adfuri250Keys[0].length() == 0) {
	    		adConfig.put("adfuri250", 0);
		    }
	    }
	    if (appConfig.dtapPlacement.length() == 0) {
	    	adConfig.put("cutDTAP", 0);
	    	adConfig.put("iconDTAP", 0);
	    }
	    if (appConfig.chartboostAppId.length() == 0) {
	    	adConfig.put("cutCBOOST", 0);
	    	adConfig.put("wallCBOOST", 0);
	    }
	    if (appConfig.facebookKey.length() == 0) {
	    	adConfig.put("cutFACEBOOK", 0);
	    }
	}

	/**
	 * Returns 0 for any key never stored. adConfig is private and this class only ever puts into
	 * it, so once containsKey is true the unboxing get finds a value.
	 */
	int getConfigInt(String key) {
		if (adConfig.containsKey(key)) {
			return adConfig.get(key);
		}
		return 0;

	}
	// 設定値を重みとして広告名を抽選する
	String pickWeightedAd(String[] adList, ArrayList<String> history) {
	    // An empty history is filled with the group's names that have positive weight. Each pick
	    // is removed from the list, so a caller that reuses one list across calls draws without
	    // repeats.
	    if (history.size() == 0) {
	        for (int i=0; i<adList.length; ++i) {
	            if (getConfigInt(adList[i]) > 0) {
	                history.add(adList[i]);
	            }
	        }
	    }
	    // Candidates are walked with a shrinking total: each wins if randomInt(total) falls below
	    // its weight, otherwise its weight leaves the total. With A=1 and B=3, A is tested by
	    // randomInt(4) < 1, then B by randomInt(3) < 3. Weights are read afresh on each call.
	    int total = 0;
	    for (String key : history) {
	        total += getConfigInt(key);
	        DebugLog.log("adTrace",new Object[]{"ad抽出:"+key," 確率:"+getConfigInt(key)," 全確率:"+total});
	    }
	    for (String key : history) {
	        int v = getConfigInt(key);
	        DebugLog.log("adTrace",new Object[]{"ad選択:"+key," 確率:"+v," 全確率:"+total});
	        // Returning right after the remove keeps the for-each from touching the list once it
	        // has changed. A zero total, or no winner, clears history and returns null.
	        if (total > 0 && v > 0 && gameContext.prefStore.randomInt(total) < v) {
	            history.remove(key);
	            return key;
	        }
	        total -= v;
	    }
	    history.clear();
	    return null;
	}

	/**
	 * True when any wall weight is nonzero, meaning reset has something to draw; always false in
	 * adfuriOnly mode.
	 */
	@Override
	public boolean isPaused() {
	    if (gameContext.debugFlags.adfuriOnly) return false;
	    for (int i=0; i<wallAdNames.length; ++i) {
	        if (getConfigInt(wallAdNames[i]) != 0) return true;
	    }
	    return false;
	}
	/**
	 * Draws one wall with a fresh history, so a miss is not retried, and shows it on the UI
	 * thread. wallShowing is set for whichever name was picked; refresh later counts that wall
	 * toward CUTinWALL unless the iMobile callbacks have taken it.
	 */
	@Override
	public void reset() {
	    if (gameContext.debugFlags.adfuriOnly) return;
	    final String adName = pickWeightedAd(wallAdNames, new ArrayList<String>());
	    DebugLog.log("adTrace",new Object[]{"showWallAd", adName});
	    if (adName == null) return;

	    gameContext.activity.runOnUiThread(new Runnable() {
            public void run() {
				wallShowing = true;
			    if (adName.equals("wallADFURI")) {
			    	AdfurikunWallAd.showWallAd(gameContext.activity, null);
			    } else if (adName.equals("wallIMOBILE")) {
			    	showImobileWall();
			    }else if (adName.equals("PRadmob")) {
			    	if (isAdmobInterstitialLoaded()) {
						// A new load is requested right after each show, so a later pick has an
						// interstitial coming.
						admobInterstitial.show();
						loadAdmobInterstitial();
					}
				}
            }
	    });
	}
	/**
	 * Clears the screen for the wall: onResume2 hides the icons and every banner is stopped. On
	 * close or failure the listener undoes this through clear, which restarts banners, and
	 * onPause2, which shows icons; only a close counts toward CUTinWALL.
	 */
	void showImobileWall() {
        DebugLog.log("adTrace", new Object[]{"showImobileWall"});
		onResume2();
		for(BannerAdController ad : banners.values()){
        	 ad.onStop();
        }
    	imobileWallOpen = true;
		// The listener is set before showAd so callbacks for this show reach it.
		ImobileSdkAd.setImobileSdkAdListener(appConfig.imobileWallSpotId, new ImobileSdkAdListener(){
            @Override
            public void onAdReadyCompleted() {
                DebugLog.log("adTrace", new Object[]{"IMOBAWALL Ready"});
            }
            @Override
            public void onAdShowCompleted() {
                DebugLog.log("adTrace", new Object[]{"IMOBAWALL Show"});
            }
            @Override
            public void onAdCliclkCompleted() {
                DebugLog.log("adTrace", new Object[]{"IMOBAWALL Cliclk"});
            }
            @Override
            public void onAdCloseCompleted() {
            	final AdController controller = AdController.this;
                DebugLog.log("adTrace", new Object[]{"IMOBAWALL CLOSE"});
            	controller.imobileWallOpen = false;
                controller.wallShowing = false;
            	controller.clear();
            	controller.onPause2();
				controller.countWallCutin();
            }
            @Override
            public void onFailed(FailNotificationReason reason) {
            	final AdController controller = AdController.this;
                DebugLog.log("adTrace", new Object[]{"IMOBAWALL FAIL! "+reason});
            	controller.imobileWallOpen = false;
                controller.wallShowing = false;
            	controller.clear();
            	controller.onPause2();
            }
        });
	    ImobileSdkAd.showAd(gameContext.activity, appConfig.imobileWallSpotId);
	}
	/**
	 * Adds the whole reported balance to coins on each reply. On failure it asks again a minute
	 * later. That repeats until a call succeeds or the key is empty or exited is set.
	 */
	public void requestTapjoyBalance() {
	    DebugLog.log("adTrace", new Object[]{"getTapJoyPoint "+exited});
	    if (appConfig.tapjoyKey.length() == 0 || exited) return;
        DebugLog.log("adTrace", new Object[]{"getCurrencyBalance"});
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener(){
        	@Override
        	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        	    DebugLog.log("adTrace", new Object[]{"getCurrencyBalance returned  :"+balance});
        	    gameContext.gameLogic.addCoins(balance);
        	}
        	@Override
        	public void onGetCurrencyBalanceResponseFailure(String error) {
        	    DebugLog.log("adTrace", new Object[]{"Tapjoy","getCurrencyBalance error: " + error });
        	    // The retry is posted to the main looper, so it works from whatever thread
        	    // delivered the failure. The key and exited checks at the top of the method are
        	    // what end the chain.
        	    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        	        public void run() {
        	            requestTapjoyBalance();
        	        }
        	    }, 60000);
        	}
        });

	}
	/**
	 * Counts one shown wall and fires a cut-in through isFinished when the count reaches
	 * CUTinWALL. With 3, the third call fires and the count returns to 0. A threshold of 0 skips
	 * counting, and the reset happens whether or not an ad was found.
	 */
	private void countWallCutin() {
		int t = getConfigInt("CUTinWALL");
		if (t != 0 ) {
			cutinWallCount ++;
			if (cutinWallCount >= t) {
				isFinished();
				cutinWallCount = 0;
			}
		}
	}
	/**
	 * Returns isFinished's result, or false while canShowAd is true or the interval has not
	 * passed.
	 */
	public boolean showBackCutin() {
		if (canShowAd()) return false;
        // CUTinBACK of 0 turns this cut-in off; otherwise the value sets how many hours after the
        // last one another may be shown.
        int backCutCount = getConfigInt("CUTinBACK");
        // With CUTinBACK 2 the gap is 2 * 60 * 60 * 1000 = 7,200,000 ms; the 1000L makes the last
        // product a long.
        if (backCutCount != 0 &&
        		lastBackCutinTime + backCutCount*60*60*1000L <= System.currentTimeMillis()) {
    	    DebugLog.log("adTrace", new Object[]{"showCutinAdinBack"});
        	// The time is stamped before the attempt, so a draw that finds no ad still starts a
        	// new full interval.
        	lastBackCutinTime = System.currentTimeMillis();
    		return isFinished();
    	}
        return false;
	}
	/**
	 * Counts one call and fires a cut-in on every CUTinRANK-th call, so with 3, calls 3, 6 and 9
	 * fire. A threshold of 0 skips counting, and the count resets whether or not an ad was found.
	 */
	@Override
	public void release() {
	    int _release_count = getConfigInt("CUTinRANK");
	    DebugLog.log("adTrace", new Object[]{"showCutinAdinRank "+cutinRankCount+" "+_release_count});
	    if (_release_count != 0) {
	        cutinRankCount++;
	        if (cutinRankCount >= _release_count) {
				isFinished();
				cutinRankCount = 0;
			}
	    }
	}
	/**
	 * Draws repeatedly from one shared history. Adfurikun picks with neither the video nor the
	 * interstitial ready are skipped, and so are Chartboost picks with nothing cached, which
	 * request a cache instead; any other pick is taken at once. A true result means a name was
	 * dispatched to the UI thread, where each branch checks readiness again, so a dispatched pick
	 * can still show nothing.
	 */
	@Override
	public boolean isFinished() {
		if (gameContext.debugFlags.adfuriOnly) return false;
		if (!canSkip()) return false;

		String adName;
		String cutinName;
		ArrayList<String> history = new ArrayList<String>();
		do {
		    adName = pickWeightedAd(cutinAdNames, history);
		    DebugLog.log("adTrace",new Object[]{"showCutinAd1  "+adName+ "  "+history.size()});
		    // A null draw has already cleared history, so breaking here leaves adName null and the
		    // fallback below draws once more with a fresh list.
		    if (adName == null) break;
		    if (adName.equals("cutADFURI")) {
		    	if ((movieInterAd != null && movieInterAd.isPrepared()) ||
		            AdfurikunIntersAd.isLoadFinished(0)) {
		        	break;
				}
			} else if (adName.equals("cutCBOOST")) {
				if (Chartboost.hasInterstitial("Home Screen")) {
				    break;
				}
				Chartboost.cacheInterstitial("Home Screen");
		    } else {
		        break;
		    }
		} while (history.size() > 0);

		DebugLog.log("adTrace",new Object[]{"showCutinAd2  "+adName});
		
		if (adName == null) adName = pickWeightedAd(cutinAdNames, new ArrayList<String>());
		DebugLog.log("adTrace",new Object[]{"showCutinAd3  "+adName});
		if (adName == null) return false;
		// cutinName is assigned once, so the anonymous Runnable can capture it; adName is
		// reassigned above and could not be captured.
		cutinName = adName;

		// iMobile spots are started before the show, on the caller's thread and only on
		// GINGERBREAD_MR1 or later.
		if (adName.equals("cutIMOBILE") && gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) ImobileSdkAd.startAll();
		gameContext.activity.runOnUiThread(new Runnable() {
            public void run() {
	            // For cutADFURI, a prepared video takes precedence over the static interstitial.
	            if (cutinName.equals("cutADFURI") && (movieInterAd != null && movieInterAd.isPrepared())) {
	            	movieInterAd.play();
	            } else if (cutinName.equals("cutADFURI") && AdfurikunIntersAd.isLoadFinished(0)) {
	            	AdfurikunIntersAd.showIntersAd(gameContext.activity, 0, null);
	            } else if (cutinName.equals("cutADMOB") && isAdmobInterstitialLoaded()) {
					admobInterstitial.show();
					loadAdmobInterstitial();
	            } else if (cutinName.equals("cutIMOBILE")) {
	            	// This listener only logs. Unlike the wall, closing this cut-in changes no
	            	// banner or icon state.
	            	ImobileSdkAd.setImobileSdkAdListener(appConfig.imobileFullscreenSpotId, new ImobileSdkAdListener(){
	                    @Override
	                    public void onAdReadyCompleted() {
	                    }
	                    @Override
	                    public void onAdShowCompleted() {
	                    }
	                    @Override
	                    public void onAdCliclkCompleted() {
	                    }
	                    @Override
	                    public void onAdCloseCompleted() {
	                        DebugLog.log("adTrace", new Object[]{"onAdCloseCompleted"});
	                    }
	                    @Override
	                    public void onFailed(FailNotificationReason reason) {
	                        DebugLog.log("adTrace", new Object[]{"reason",reason});
	                    }
	                });
	        	    ImobileSdkAd.showAd(gameContext.activity, appConfig.imobileFullscreenSpotId);
	            } else if (cutinName.equals("cutCBOOST")) {
	                if (Chartboost.hasInterstitial("Home Screen")) {
	                	Chartboost.showInterstitial("Home Screen");
	                } else {
	                	Chartboost.cacheInterstitial("Home Screen");
	                }
	            }
			}
		});
		return true;
	}

	/**
	 * Reports whether the interstitial is ready. When it exists but is not ready, a new load is
	 * queued as a side effect, so every false answer issues another request.
	 */
	private boolean isAdmobInterstitialLoaded() {
		if (admobInterstitial != null) {
			boolean isLoaded = admobInterstitial.isLoaded();
			if (!isLoaded) loadAdmobInterstitial(); // 読み込み直しておく
			DebugLog.log("adTrace", new Object[]{"isAdmobInterstitialAdLoaded "+isLoaded});
			return isLoaded;
		} else {
			DebugLog.log("adTrace", new Object[]{"isAdmobInterstitialAdLoaded null"});
			return false;
		}
	}
	/**
	 * Returns at once when there is no unit id. Otherwise, on the UI thread, it creates the
	 * interstitial once with admobListener and issues a load; debug builds use a request with
	 * registered test devices.
	 */
	private void loadAdmobInterstitial() {
	    if(appConfig.admobUnitId.length() == 0) return;

		gameContext.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (admobInterstitial == null) {
                    admobInterstitial = new InterstitialAd(gameContext.activity);
                    admobInterstitial.setAdUnitId(appConfig.admobUnitId);
                    admobInterstitial.setAdListener(admobListener);
                }
                AdRequest adRequest = new AdRequest.Builder().build();
                if (DebugFlags.enabled) adRequest = new AdRequest.Builder()
                		.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                		.addTestDevice("56A992FA5D12D8989DD10DED65EF9014")
                		.addTestDevice("9AC9E6924AF601F31C81D9B5C4361469")
                		.build();
                admobInterstitial.loadAd(adRequest);
                DebugLog.log("adTrace", new Object[]{"loadAdmobInterstitialAd "+appConfig.admobUnitId+" listner:"+admobInterstitial.getAdListener()});
			}
		});
	}

	/**
	 * Places floating ad icons. positions[i] holds x, y, width and height in game units, deltas[i]
	 * is the offset an icon slides in from, and slots run from offset for inputCount entries. The
	 * work is queued on the UI thread, so the return value (inputCount, or 0 when icons may not
	 * show) does not say whether icons were built. The network is drawn once per call, and debug
	 * builds always use iconDTAP.
	 */
	@Override
	public int collide(final float[][] positions, final float[][] deltas, final int inputCount, final int offset) {
	    try {
			if (!canShowAdIcons()) return 0;
			gameContext.activity.runOnUiThread(new Runnable() {
	            @SuppressLint("NewApi")
				public void run() {
					String adIconName;
				    if(DebugFlags.enabled){
				    	adIconName = "iconDTAP";
		            } else {
		            	adIconName = pickWeightedAd(iconAdNames, new ArrayList<String>());
		            }
		            DebugLog.log("adTrace", new Object[]{"adIconName",adIconName});
					if (adIconName == null) return;
		            int iconId = 0;
		            // The first entry's width is the default icon size; iMobile and Adfurikun
		            // replace it with fixed virtual sizes of 70 and 75.
		            float size_of_icon_vir = positions[0][2];
		            float icon_y_offset = 0;
		            if (adIconName.equals("iconIMOBILE") && appConfig.imobileIconSpotId.length() > 0 ) {
		            	size_of_icon_vir = 70;
		            	iconId = 1;
		            	icon_y_offset = 2;
		            } else if (adIconName.equals("iconDTAP")  && appConfig.dtapPlacement.length() > 0){
		            	// iconDTAP gets block 3, but no child view is built for it below, so its
		            	// frame holds neither a child nor a label.
		            	iconId = 3;
		            } else if (adIconName.equals("iconADFURI") && appConfig.adfuriIconKey.length() > 0){
			            	size_of_icon_vir = 75;
			            	iconId = 4;
			            	icon_y_offset = 2;
		            } else {
		            	// The call ends without touching any icon when the key is blank or the
		            	// name is not one of the three handled here, as with iconAST.
		            	return;
		            }

		            DebugLog.log("adTrace", new Object[]{"global.g.i_to_a_scale",
			    				gameContext.viewTransform.scale,
			    				gameContext.density});
		            // Converts the virtual size into game units using scale over density. A size
		            // of 70 with scale 3 and density 2 gives about 46.7; when scale equals density
		            // it stays 70.
		            float size_of_icon = size_of_icon_vir / ((gameContext.viewTransform.scale/gameContext.density));

		    	    // At most 100 slots per call. The key offset + i + iconId * 100 is unambiguous
		    	    // while offset + i stays below 100; for example, offset 2 and i 1 in the
		    	    // iMobile block give 103.
		    	    for (int i=0; i<inputCount && i<100; ++i) {
		    	    	int adNo = ((offset + i) + (iconId*100));
		    	    	FrameLayout fl = iconLayouts.get(adNo);
		    	    	// 未作成か、画面から外れているか、外れる途中のアイコンだけ作り直す
		    	    	if(fl == null || fl.getParent() == null || iconAnimators.containsKey(adNo)){ 
			    	    	View v = null;
			    	    	// An existing child is detached and kept so it can be re-added to the
			    	    	// refreshed frame.
			    	    	if (fl != null && fl.getChildCount() != 0) {
				    	    	v = fl.getChildAt(0);
				    	    	fl.removeAllViews();
			    	    	}
			    		    // An iMobile child is emptied and dropped, so every rebuild requests a
			    		    // new iMobile icon.
			    		    if (iconId == 1 && v != null) {
			    		    	((FrameLayout)v).removeAllViews();
			    		    	v = null;
			    		    }

		    			    DebugLog.log("adTrace", new Object[]{"fl",fl,v});
			    	    	// New frames start black. A child is built only for blocks 1 and 4
			    	    	// when none was kept, so a reused Adfurikun layout stays as it is.
			    	    	if (fl == null || v == null) {
			    	    		if (fl == null) {
			    	    			fl = new FrameLayout(gameContext.activity);
			    	    			fl.setBackgroundColor(Color.BLACK);
			    	    		}
			    	    		if (iconId == 1) {
			    	    			DebugLog.log("adTrace", new Object[]{"iconIMOBILE" });
			    	    	    	v = new FrameLayout(gameContext.activity);
			    	                ImobileIconParams params = new ImobileIconParams();
			    	                params.setIconNumber(1);             // アイコン数の指定
			    	                // The size passed to iMobile is 90 percent of the converted
			    	                // size, so 70 becomes 63 when scale equals density.
			    	                params.setIconSize((int)(0.90f * size_of_icon));                // アイコンのサイズ
			    	                params.setIconTitleFontColor("#FFAA00");    // タイトルのフォントの色
			    	                params.setIconTitleShadowEnable(true);      // タイトルの影の有無
			    	                ImobileSdkAd.showAd(gameContext.activity, appConfig.imobileIconSpotId, (FrameLayout)v, params);
			    	                if (gameContext.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) fl.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			    	    		} else if (iconId == 4) {
					                AdfurikunLayout nativeLayout = new AdfurikunLayout(gameContext.activity);
					                v = nativeLayout;
					                nativeLayout.setAdfurikunAppKey(appConfig.adfuriIconKey);
					                nativeLayout.setTransitionType(-2);
					                nativeLayout.startRotateAd();
					                nativeLayout.onResume();
					            }
			    	    	}

			    	    	// Frame size is the slot size scaled to pixels, plus one, then
			    	    	// truncated; a width of 60 at scale 1.5 gives 91.
			    	    	fl.setLayoutParams(new FrameLayout.LayoutParams(
							    		(int)(positions[i][2] * gameContext.viewTransform.scale + 1),
							    		(int)(positions[i][3] * gameContext.viewTransform.scale + 1)
							    	));
			    		    // The frame is emptied again before the child and label are added, so
			    		    // each rebuild ends with at most those two children.
			    		    fl.removeAllViews();


				    	    boolean isResetAnimation = false;
				    	    // Cancelling also runs the exit animation's end listener, which
				    	    // detaches fl from its parent and may stop the iMobile icon spot. That
				    	    // has to happen before rootLayout.addView below, which needs fl
				    	    // without a parent. The frame's current spot then becomes the start of
				    	    // the slide.
				    	    if (iconAnimators.containsKey(adNo)) {
				    	        iconAnimators.get(adNo).cancel();
				    	        iconAnimators.remove(adNo);
				    	        isResetAnimation = true;
				    	    } 
				    	    // Game coordinates become screen pixels as (coordinate + global
				    	    // offset) * scale + viewport origin, so x 10 with offset 0, scale 2
				    	    // and viewportX 5 gives 25.
				    	    float x_ = ((positions[i][0] + GameEngine.offsetX) * gameContext.viewTransform.scale) + gameContext.viewTransform.viewportX;
				    	    float y_ = ((positions[i][1] + GameEngine.offsetY) * gameContext.viewTransform.scale) + gameContext.viewTransform.viewportY;
				    	    // A zero delta places the frame at once. Otherwise it slides for 600
				    	    // ms from the delta-shifted point, or from wherever a cancelled exit
				    	    // animation left it.
				    	    if (deltas[i][0] == 0 && deltas[i][1] == 0) {
				    	    	fl.setX(x_);
				    	    	fl.setY(y_);
				    	    } else {
				    	        float px = x_ + (deltas[i][0] * gameContext.viewTransform.scale);
				    	        float py = y_ + (deltas[i][1] * gameContext.viewTransform.scale);
				    	        if (isResetAnimation){
				    	            px = fl.getX();
				    	            py = fl.getY();
				    	        }
				    	        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("translationX", px, x_);
				    	        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("translationY", py, y_);
				    	        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(fl, pvh1, pvh2);
				    	        animator.setDuration(600);
				    	        animator.start();
				    	    }
				    	    if (v != null) {
			    	    		fl.addView(v, new LinearLayout.LayoutParams(
			    	    				(int)(gameContext.viewTransform.scale * size_of_icon),
		    	    					(int)(gameContext.viewTransform.scale * size_of_icon)));
			    	    		// The child is laid out at the full virtual icon size, then scaled
			    	    		// to the slot and shifted to stay centred. A 70 icon in a 60 slot
			    	    		// scales by about 0.86 and moves left by 5 units times scale.
			    	    		v.setScaleX(positions[i][2] / size_of_icon);
			    	    		v.setScaleY(positions[i][3] / size_of_icon);
			    	    		v.setX(-(size_of_icon/2 - positions[i][2]/2) * gameContext.viewTransform.scale);
			    	    		v.setY((-(size_of_icon/2 - positions[i][3]/2) + icon_y_offset) * gameContext.viewTransform.scale);
			    	    		// A label view carrying the app tag and name_slot is laid over the
			    	    		// slot.
			    	    		fl.addView(new AdLabelView(gameContext, "ad", "[a]"+gameContext.debugFlags.appTag, adIconName+"_"+adNo%100),
			    	    				new LinearLayout.LayoutParams(
									    		(int)(positions[i][2] * gameContext.viewTransform.scale),
									    		(int)(positions[i][3] * gameContext.viewTransform.scale)));
			    	    	}

				            // The frame stays in iconLayouts after later deletions, which only
				            // detach it.
				            iconLayouts.put(adNo, fl);
				            gameContext.rootLayout.addView(fl);

		    	    	}
		    	    }
		            // Once all frames of this call are in place, every stored icon is shown and
		            // Adfurikun rotation restarts.
		            onPause2();

	            }
	    	});
	    } catch (IllegalArgumentException e) {

	    }
		return inputCount;
	}

	/**
	 * Hides icons through onResume2, then detaches the frames in slots below 10, advancing and
	 * stopping Adfurikun rotation first. The entries stay in iconLayouts, so the next collide
	 * finds no parent and rebuilds them.
	 */
	private void deleteAllAdIcons(){
	    DebugLog.log("adTrace", new Object[]{"_deleteAdIcon"});
	    onResume2();
	    for (Integer adNo : iconLayouts.keySet()) {
	    	if (adNo%100 >= 10) continue;
	    	FrameLayout fl = iconLayouts.get(adNo);
	    	if(fl.getChildAt(0) != null){
			    if (adNo/100 == 4){
			    	AdfurikunLayout afLayout = (AdfurikunLayout)fl.getChildAt(0);
			    	afLayout.nextAd();
			    	afLayout.stopRotateAd();
			    }
	    	}
	        FrameLayout p = (FrameLayout)fl.getParent();
	        if (p != null) {
	        	p.removeView(fl);
	        }
	    }
	}

	/**
	 * A count of 0 removes every low-slot icon at once. Otherwise each attached icon whose slot
	 * lies from offset to offset + count - 1, in any network block, slides by its endPositions row
	 * over 600 ms and is detached at the end. Offset 2 with count 3 covers slots 2 to 4, and key
	 * 403 uses endPositions[1].
	 */
	private void deleteAdIconsWithAnimation(final float[][] endPositions, final int targetCount, final int targetOffset){
		if (targetCount == 0) {
			deleteAllAdIcons();
			return;
		}
		for (Integer adNo : iconLayouts.keySet()) {
            DebugLog.log("adTrace", new Object[]{"_deleteAdIcon_loop",adNo," iconNum:"+targetCount," offset:"+targetOffset});
            if (adNo%100 < targetOffset || adNo%100 >= targetCount+targetOffset) continue;
	    	final FrameLayout fl = iconLayouts.get(adNo);
	    	if (fl.getParent() == null) continue;

			float px = 0;
			float py = 0;
        	// End positions are relative offsets in game units, scaled to pixels and added to the
        	// frame's current position.
        	px = endPositions[adNo%100 - targetOffset][0] * gameContext.viewTransform.scale;
        	py = endPositions[adNo%100 - targetOffset][1] * gameContext.viewTransform.scale;
	        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("translationX", fl.getX(), fl.getX() + px);
	        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("translationY", fl.getY(), fl.getY() + py);
	        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(fl, pvh1, pvh2);
	        animator.setDuration(600);
	        // Recording the animator lets collide cancel it and rebuild the icon if that slot is
	        // requested again mid-slide.
	        iconAnimators.put(adNo, animator);
	    	final Integer key = adNo;
	        animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					// This runs on normal completion and also when collide cancels the slide;
					// either way the frame is detached.
					if (fl.getChildAt(0) != null){
					    if (key/100 == 4){
					    	AdfurikunLayout afLayout = (AdfurikunLayout)fl.getChildAt(0);
					    	afLayout.nextAd();
					    	afLayout.stopRotateAd();
					    }
					}
			        FrameLayout p = (FrameLayout)fl.getParent();
			        if (p != null) {
			        	p.removeView(fl);
			        }
			        // 全アイコンが不要になったかをチェック
			        boolean allSleep = true;
			        for (Integer key : iconLayouts.keySet()) {
			        	if(iconLayouts.get(key).getVisibility() == View.VISIBLE && iconLayouts.get(key).getParent() != null){
			        		allSleep = false;
			        	}
			        }
			        // IMOBILEアイコン広告がいなくなっていたら、広告リクエストIMOBILEを止める
			        if(allSleep){
		    		    DebugLog.log("adTrace",new Object[]{"全てのアイコン広告が不要"});
		    		    if (appConfig.imobileIconSpotId.length() > 0 && getConfigInt("iconIMOBILE") > 0) ImobileSdkAd.stop(appConfig.imobileIconSpotId);
			        }

				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationStart(Animator animation) {
				}
	        });
	        animator.start();
	    }
	}

	/**
	 * Queues the exit slides on the UI thread. matrix rows are end offsets, inputCount is the slot
	 * count and offset is the first slot; a count of 0 removes all low slots at once.
	 */
	@Override
	public void applyMatrix(final float[][] matrix, final int inputCount, final int offset) {
    	gameContext.activity.runOnUiThread(new Runnable() {
            public void run() {deleteAdIconsWithAnimation(matrix, inputCount, offset);}
        });
	}

	/**
	 * True only outside adfuriOnly mode, while canSkip allows ads, setVisible has not hidden
	 * icons, and at least one icon weight is nonzero. collide and onPause2 do nothing otherwise.
	 */
	public boolean canShowAdIcons(){
		if (gameContext.debugFlags.adfuriOnly) return false;
		if (!canSkip() || adIconsHidden) return false;
		for (int i=0; i<iconAdNames.length; ++i) {
			if (getConfigInt(iconAdNames[i]) != 0) return true;
		}
		return false;
	}
	/**
	 * Makes every stored frame visible, starts the iMobile icon spot when it is configured and
	 * weighted, and restarts Adfurikun rotation in block 4; does nothing while canShowAdIcons is
	 * false.
	 */
	@Override
	public void onPause2(){
	    if(!canShowAdIcons()) return;
	    DebugLog.log("adTrace", new Object[]{"showAdIcon()"});
    	gameContext.activity.runOnUiThread(new Runnable() {
    		public void run() {
    			if (appConfig.imobileIconSpotId.length() > 0 && getConfigInt("iconIMOBILE") > 0) ImobileSdkAd.start(appConfig.imobileIconSpotId);
			    for (Integer key : iconLayouts.keySet()) {
			    	FrameLayout v = iconLayouts.get(key);
			    	v.setVisibility(View.VISIBLE);
				    if (v.getChildAt(0) != null){
				    	if (key/100 == 4) {
					    	AdfurikunLayout afLayout = (AdfurikunLayout)v.getChildAt(0);
					    	afLayout.restartRotateAd();
				    	}
				    }
			    }
    		}
    	});
	}
	/**
	 * Hides icons in slots below 10 and stops their Adfurikun rotation, whatever canShowAdIcons
	 * says. Slots 10 and above stay untouched, and the iMobile icon spot stops only when none of
	 * them is both visible and attached; one visible, attached slot-12 icon keeps it running.
	 */
	@Override
	public void onResume2(){
	    DebugLog.log("adTrace", new Object[]{"hideAdIcon"});
    	gameContext.activity.runOnUiThread(new Runnable() {
    		public void run() {
	    	    boolean allSleep = true;
	    	    for (Integer key : iconLayouts.keySet()) {
	    	    	FrameLayout v = iconLayouts.get(key);
	    	    	if(key%100 >= 10) {
				        if(v.getVisibility() == View.VISIBLE && v.getParent() != null)allSleep = false;
	    	    		continue;
	    	    	}
	    	    	v.setVisibility(View.INVISIBLE);
	    	    	if (v.getChildAt(0) != null){
	    			    if (key/100 == 4){
					    	AdfurikunLayout afLayout = (AdfurikunLayout)v.getChildAt(0);
					    	afLayout.stopRotateAd();
					    }
	    			}
	    	    }
	    	    // 全アイコンが不要になったかをチェック
		        if(allSleep){
	    		    DebugLog.log("adTrace",new Object[]{"全てのアイコン広告が不要"});
	    		    if (appConfig.imobileIconSpotId.length() > 0 && getConfigInt("iconIMOBILE") > 0) ImobileSdkAd.stop(appConfig.imobileIconSpotId);
		        }
	    	}
		});
	}
	/**
	 * Forwards resume to the Adfurikun layouts in block 4; refresh calls this, and preload calls
	 * the matching pauseAdIcons.
	 */
	private void resumeAdIcons(){
		for (Integer key : iconLayouts.keySet()) {
			FrameLayout fl = iconLayouts.get(key);
	    	if(fl.getChildAt(0) != null){
	    	    if (key/100 == 4){
			    	((AdfurikunLayout)fl.getChildAt(0)).onResume();
	    	    }
	    	}
		}
	}
	private void pauseAdIcons() {
		for (Integer key : iconLayouts.keySet()) {
			FrameLayout fl = iconLayouts.get(key);
	    	if(fl.getChildAt(0) != null){
	    	    if (key/100 == 4){
			    	((AdfurikunLayout)fl.getChildAt(0)).onPause();
	    	    }
	    	}
		}
	}

	private void setIconVisibility(int adNo, boolean visible){
	}
	/**
	 * Passing true stores a hidden state that makes canShowAdIcons false, which blocks new icons
	 * and onPause2; icons already on screen are not hidden by this call.
	 */
	@Override
	public void setVisible(boolean value) {
	    adIconsHidden = value;
	}

	/**
	 * Creates and starts a banner under a new id; an id that already exists is ignored. Sizes
	 * other than 50 and 250 still get a banner, followed by a warning message.
	 */
	@Override
	public void drawRect(int bannerId, int x, int y, int adSize, boolean loadImages){
		if (banners.containsKey(bannerId)) return;
	    DebugLog.log("adTrace", new Object[]{"バナー追加 id;"+bannerId});
	    BannerAdController ad = new BannerAdController(gameContext, x, y, false, adSize, loadImages, bannerId);
        banners.put(bannerId, ad);
	    ad.startAds();
	    if(!(adSize == 50 || adSize == 250)){ // サイズ指定が不正な場合に警告
	        gameContext.prefStore.showMessage("addBanner仕様変更","sizeTypeが不正です\naddBannerの引数\n ID,sizeType(50or250),adNo(250の場合のみ)");
	    }
    }

	/**
	 * Forwards text, font and colour to the banner image; unknown ids are ignored here and in the
	 * setters below.
	 */
	@Override
	public void drawText(int bannerID, String text, int fontId, int argb){
		BannerAdController ad = banners.get(bannerID);
		if (ad != null) {
		    ad.loadBannerImage(text, fontId, argb);
		}
	}
	/**
	 * Returns the banner's outer container, or null for an unknown id.
	 */
	@Override
	public ViewGroup createView(int bannerID) {
		BannerAdController ad = banners.get(bannerID);
		if (ad != null) {
		    return ad.outerContainer;
		}
		return null;
	}
	@Override
	public void setSize(int bannerID, int width){
		BannerAdController ad = banners.get(bannerID);
		if (ad != null) {
	    	ad.setVerticalAlign(width);
		}
	}
	@Override
	public void setSpeed(int bannerID, float speed){
		BannerAdController ad = banners.get(bannerID);
		if (ad != null) {
	    	ad.setPosY(speed);
		}
	}
	@Override
	public void setPosition(int bannerID, float x, float y) {
	    setBannerPosition(bannerID, x, y);
	}
	public void setBannerPosition(int id, float x, float y) {
		BannerAdController ad = banners.get(id);
		if (ad != null) {
			ad.setPosition(x, y);
		}
	}
	/**
	 * The flag changes on the calling thread, but visibility is applied later on the UI thread
	 * from the flag's value at that moment, so the last call wins when two are queued.
	 */
	public void setBannerHidden(int id, boolean hidden) {
		final BannerAdController ad = banners.get(id);
		if (ad != null) {
			DebugLog.log("adTrace",new Object[]{"setBannerHidden",hidden});
			ad.hidden = hidden;
			gameContext.activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	if(ad.hidden){
	            		ad.adContainer.setVisibility(View.INVISIBLE);
	            	}else{
	            		ad.adContainer.setVisibility(View.VISIBLE);
	            	}
				}
	        });
		}
	}
	/**
	 * Destroys the banner with the given id and drops it from the map; unknown ids are ignored.
	 */
	@Override
	public void setMode(int needReverse){
		DebugLog.log("adTrace",new Object[]{"destroyBanner"+needReverse});
	    DebugLog.log("adTrace", new Object[]{"deleteBanner",needReverse});
	    BannerAdController ad = banners.get(needReverse);
	    if (ad != null) {
	        ad.destroy();
	        banners.remove(needReverse);
    	}
	}
	/**
	 * Marks every banner hidden and makes its container invisible on the UI thread; onStop2
	 * reverses this.
	 */
	@Override
	public void onStart2() {
	    DebugLog.log("adTrace", new Object[]{"hideAllBanner"});
	    for(BannerAdController ad : banners.values()){
	        ad.hidden = true;
    	}
    	gameContext.activity.runOnUiThread(new Runnable() {
            public void run() {
			    for(BannerAdController ad : banners.values()){
			        ad.adContainer.setVisibility(View.INVISIBLE);
		    	}
			}
        });
	}
	/**
	 * Unless canShowAd is true, shows every banner and starts any banner that is not stopped and
	 * has no ad view yet.
	 */
	@Override
	public void onStop2() {
	    DebugLog.log("adTrace", new Object[]{"showAllBanner"});
	    if (canShowAd()) return;
    	gameContext.activity.runOnUiThread(new Runnable() {
            public void run() {
			    for(BannerAdController ad : banners.values()){
			        DebugLog.log("adTrace", new Object[]{"showBanner",ad.hidden});
			        ad.hidden = false;
			        ad.adContainer.setVisibility(View.VISIBLE);
			        if (!ad.stopped && ad.adView == null) ad.startAds();
		    	}
			}
        });
	}
	/**
	 * Only sets deleteRequested on each banner; nothing is removed from banners here.
	 */
	@Override
	public void onDestroy2() {
	    for(BannerAdController ad : banners.values()){
	        ad.deleteRequested = true;
		}
	}
	private void hideBanners() {
		for (Integer adNo : iconLayoutsToRemove.keySet()) {
			setIconVisibility(adNo, true);
		}
	}
	/**
	 * Restarts every banner; showImobileWall's listener calls this when the wall closes or fails.
	 */
	@Override
	public void clear(){
	    for(BannerAdController ad : banners.values()){
	        ad.startAds();
    	}
	}
	/**
	 * Unless ads are removed or used is 0, clears running and adsPaused and then restarts banners
	 * and shows icons. The flags must be cleared first because canShowAdIcons, through canSkip,
	 * needs both false.
	 */
	@Override
	public void resumeGame() {
		if (paused) return;
	    if (getConfigInt("used") == 0) return;

	    running = false;
	    adsPaused = false;
	    for(BannerAdController ad : banners.values()){
	        ad.startAds();
    	}

	    onPause2();
	}
	/**
	 * Stores the lock in running, then calls setFullscreen with the same value, so unlocking
	 * reaches setFullscreen's resume branch with running already false.
	 */
	@Override
	public void setLocked(boolean isLocked) {
    	DebugLog.log("adTrace",new Object[]{"stopAdsense",isLocked});
    	running = isLocked;
    	setFullscreen(isLocked);
    }
	/**
	 * Ignored while admobOpened is set. true hides every banner and the icons. false, once the
	 * opening has ended and nothing is running, shows the icons and then either restarts banners
	 * or, when randomInt(20) returns 0, refetches the server settings.
	 */
	@Override
	public void setFullscreen(boolean isFull) {
    	DebugLog.log("adTrace",new Object[]{"setAdPause("+isFull+")  OP終:"+opEnded,"  admob広告open:"+admobOpened});
		if (admobOpened) return;
        adsPaused = isFull;
	    if (adsPaused) {
			for (Integer id : banners.keySet()) {
                setBannerHidden(id,true);
	        }
	        onResume2();
		} else if (!running && opEnded) {
		    onPause2();
    	    // The logged value comes from a separate draw, not the one tested below.
    	    DebugLog.log("adTrace",new Object[]{"global.util.random(20):"+gameContext.prefStore.randomInt(20)});
		    if (gameContext.prefStore.randomInt(20) != 0) {
		    	for (BannerAdController ad:banners.values()) {
		            if (!canShowAd()) {
		                ad.scheduleRestart(1);
		            }
	        	}
        	} else {
        		loadAdServerData();
        	}
		}
	}
	@Override
	public void setTouchable(boolean isOpeninged){
		setLocked(isOpeninged);
	}

	/**
	 * True while neither running nor adsPaused is set.
	 */
	@Override
	public boolean hasMore() {
	    return (!running && !adsPaused);
	}
	/**
	 * Returns true when the one-shot skipNextEndAd flag was set (and clears it) or when an end
	 * interstitial was shown. Returns false when rewards are disabled or no end ad is ready. The
	 * show uses Adfurikun interstitial index 1 with admobListener as its listener.
	 */
	@Override
	public boolean needsRedraw() {
	    if (appConfig.rewardDisabled) return false;

	    if (skipNextEndAd) {
	    	skipNextEndAd = false;
	    	return true;
		}
	    String adName = pickWeightedAd(endAdNames, new ArrayList<String>());
	    if ((adName != null) && (!gameContext.debugFlags.adfuriOnly) &&
	        adName.equals("endADFURI") && AdfurikunIntersAd.isLoadFinished(1)) {
	        AdfurikunIntersAd.showIntersAd(gameContext.activity, 1, admobListener);
	        return true;
	    }

	    return false;
	}
	/**
	 * Forwards start to the SDKs. When ads are paused or banner 0 has no ad view, it first calls
	 * setFullscreen(false) to resume them, then checks the back cut-in interval.
	 */
	@Override
	void tick() {
    	DebugLog.log("adTrace", new Object[]{"****************  onStart() isAdPause:"+adsPaused,"  isAdRun:"+isActive()});
	  if (adsPaused || !isActive()) {
		  setFullscreen(false);
	  }
	  showBackCutin();
		if (movieRewardAd != null) movieRewardAd.onStart();
		if (movieInterAd != null) movieInterAd.onStart();
	  if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD && appConfig.chartboostAppId.length() > 0) Chartboost.onStart(gameContext.activity);
	    if (appConfig.rewardAppKey.length() > 0) jp.co.valvilio.reward.sdk.RewardSdk.getInstance().registerNetworkReceiver(gameContext.activity);
        if (appConfig.tapjoyKey.length() > 0) Tapjoy.onActivityStart(gameContext.activity);
	}
	/**
	 * Sets adsPaused, so canSkip and hasMore report false until setFullscreen(false) clears it,
	 * then stops banners and forwards stop to the SDKs.
	 */
	@Override
	void layout() {
    	DebugLog.log("adTrace",new Object[]{"****************  onStop()  *******************" });
    	adsPaused = true;
    	for(BannerAdController ad : banners.values()){
            ad.onStop();
        }
    	if (movieRewardAd != null) movieRewardAd.onStop();
    	if (movieInterAd != null) movieInterAd.onStop();
	    if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD && appConfig.chartboostAppId.length() > 0) Chartboost.onStop(gameContext.activity);
	    if (appConfig.tapjoyKey.length() > 0) Tapjoy.onActivityStop(gameContext.activity);
	}
	/**
	 * Forwards pause to the SDKs and Adfurikun icons; iMobile spots stop only when an inline spot
	 * id is set on GINGERBREAD_MR1 or later.
	 */
	@Override
	void preload() {
    	DebugLog.log("adTrace",new Object[]{"****************  onPause()  *******************" });
    	if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1 && appConfig.imobileInlineSpotId.length() > 0) ImobileSdkAd.stopAll();
    	if (movieRewardAd != null) movieRewardAd.onPause();
    	if (movieInterAd != null) movieInterAd.onPause();
    	pauseAdIcons();
	    onAdPauseHook();
	    if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD && appConfig.chartboostAppId.length() > 0) Chartboost.onPause(gameContext.activity);
	    if (appConfig.rewardAppKey.length() > 0) jp.co.valvilio.reward.sdk.RewardSdk.getInstance().unregisterNetworkReceiver(gameContext.activity);
	}
	/**
	 * Forwards resume. A wall from reset that is not the iMobile wall is counted toward CUTinWALL
	 * here when the app returns, and wallShowing is cleared so it counts only once.
	 */
	@Override
	void refresh() {
    	DebugLog.log("adTrace",new Object[]{"****************  onResume()  *******************" });
    	if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1 && appConfig.imobileInlineSpotId.length() > 0) ImobileSdkAd.startAll();
    	if (movieRewardAd != null) movieRewardAd.onResume();
    	if (movieInterAd != null) movieInterAd.onResume();
    	if (wallShowing && !imobileWallOpen) {
    		wallShowing = false;
    		countWallCutin();
    	}
    	resumeAdIcons();
	    onAdResumeHook();
	    if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD && appConfig.chartboostAppId.length() > 0) Chartboost.onResume(gameContext.activity);
	    if (appConfig.rewardAppKey.length() > 0) jp.co.valvilio.reward.sdk.RewardSdk.getInstance().onResume(gameContext.activity);
	}

	/**
	 * Releases SDK resources and destroys all banners. Nulling the video fields also ends their
	 * delayed load retries, whose runnables check for null.
	 */
	@Override
	void checkState() {
    	DebugLog.log("adTrace",new Object[]{"onDestroy()"});
	    if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1 && (appConfig.adfuriWallKey.length() > 0 || appConfig.adfuriInterKey.length() > 0)) {
			AdfurikunWallAd.adfurikunWallAdFinalizeAll();
			AdfurikunIntersAd.adfurikunIntersAdFinalizeAll();
	    }
		if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1 && appConfig.imobileInlineSpotId.length() > 0) ImobileSdkAd.activityDestory();

	    if (movieRewardAd != null) {
	    	movieRewardAd.onDestroy();
	    	movieRewardAd = null;
	    }
	    if (movieInterAd != null) {
	    	movieInterAd.onDestroy();
	    	movieInterAd = null;
	    }
	    if (appConfig.rewardAppKey.length() > 0) jp.co.valvilio.reward.sdk.RewardSdk.getInstance().releaseViews();
	    hideBanners();
	    for(BannerAdController ad : banners.values()){
	        ad.destroy();
        }
	    banners.clear();
	    if (gameContext.sdkVersion >= Build.VERSION_CODES.GINGERBREAD && appConfig.chartboostAppId.length() > 0){
		    Chartboost.onDestroy(gameContext.activity);
	    }
	}
	/**
	 * True only when ads are not removed, the server's used switch is valid, and ads are neither
	 * paused nor running.
	 */
	@Override
	public boolean isLoaded() {
	    return !paused && adsEnabled && !adsPaused && !running;
	}
	/**
	 * Common gate for cut-ins and icons: false when ads are removed, running or paused, or used is
	 * 0.
	 */
	@Override
	public boolean canSkip() {
	    return !(paused || running || adsPaused || (getConfigInt("used") == 0));
	}
	/**
	 * Looks only at banner id 0: true when it exists and holds an ad view.
	 */
	@Override
	public boolean isActive() {
	    return (banners.get(0) != null && banners.get(0).adView != null);
	}
	/**
	 * Copies the keys first and checks each one again, so banners removed during the pass are
	 * skipped instead of breaking the iteration.
	 */
	@Override
	public void flush() {
    	gameContext.activity.runOnUiThread(new Runnable() {
            public void run() {
	            Object[] keys = banners.keySet().toArray();
	            for (int i=0; i<keys.length; ++i) {
	            	if (banners.containsKey(keys[i])){
	            		BannerAdController ad = (BannerAdController) banners.get(keys[i]);
	            		ad.refresh();
	            	}
	            }
            }
	    });
	}

	private void onAdPauseHook() {
	}
	private void onAdResumeHook() {
	}

	/**
	 * On the first run a type is drawn with randomInt(2), A for 0 and B otherwise, then stored
	 * under adABtestType and reported with state 0. Every run then asks the server and derives
	 * abTestGroup from the reply, passing 0 when matches reports type A and 1 otherwise.
	 */
	private void initAbTest() {
		abTestType = gameContext.prefStore.loadString("adABtestType");
		if (appConfig.appName.length() == 0) appConfig.appName = appConfig.defaultAppName;
        if (abTestType == null) {
        	abTestType = (gameContext.prefStore.randomInt(2) == 0) ? "A" : "B";
        	gameContext.prefStore.saveString("adABtestType",abTestType);
    		AdServerRequest.prepare(gameContext, new AdServerRequest.ApiRequest("ad/debug_adABtestSet.php"))
    		 .addParam("type",abTestType)
    		 .addParam("state","0")
    		 .addParam("appName",appConfig.appName)
   			 .execute();
        }
        gameContext.gameLogic.sendRequest(new AdServerRequest.ApiRequest("ad/debug_adABtestGet.php"){@Override
		public void onSuccess() {
			abTestGroup  = AdData.pickGroup(
		              "~",
		              AdServerRequest.matches(abTestType, "A")?0:1);
		}})
		 .addParam("appName",appConfig.appName)
		.execute();
	}

}
