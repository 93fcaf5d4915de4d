package jp.obdeTia;

/**
 * The one configuration object of a game (GameEngine.debugFlags). The statics are the debug
 * switches; the fields are the game's values, made by the game's config factory. Strings are
 * never null: "" means "not used" (callers call length() and equals on them).
 */
public class DebugFlags {
	public static boolean enabled = false;
	public static boolean debugUser = false;
	public static boolean testMode = false;

	// Servers: the game server base (AdServerRequest paths) and the sound data server.
	public String serverUrl = "http://ap.banner-server.example/php/";
	public String dataServerUrl = "http://data.example/php/";

	// Engine, display and input
	public int designWidth = 640, designHeight = 960;
	public boolean allLocalesAllowed = false;
	public int pointerLimit = 5;
	public boolean skipInput = false;
	public boolean auOneStore = false, mmaStore = false, amazonStore = false;
	public boolean auBuild = false, externalLinks = false, iaigiriBuild = false;
	public boolean skipStats = false, offlineMode = false;
	public int saveVersion = 0;
	public int keyA = -1, keyB = -1;
	// The game's name, as 3-digit char codes read backwards (SystemHelper.decodeSettings).
	public String nameChunk0 = "", nameChunk1 = "", nameChunk2 = "";
	public String encodedName = "", decodedName = "";

	// Analytics and sharing
	public String trackingId = "", appTag = "", lineAccountId = "", facebookText = "";
	public String versionLabel = "";

	// Ranking and rank cards
	public int cardCount = 0;
	public int[] cardLevels = new int[0];
	public String[][] cardNames = new String[2][0];
	public String titleJp = "", titleEn = "", rankLabelJp = "", rankLabelEn = "";
	public String saveKey = "", legacyKey = "";
	public float labelY = -1, labelYFallback = -1;
	public boolean adsDisabled = false, adsHidden = false;

	// Title banner and icons
	public String productName = "";
	public boolean boldTitle = false, noAds = false, noIcons = false;

	// Ads
	public boolean adfuriOnly = false, rewardDisabled = false, disableSelfAd = false;
	public String admobUnitId = "", nendKey = "", nend250Key = "";
	public int nendSizeSmall = 0, nendSizeLarge = 0;
	public String imobilePublisherId = "", imobileMediaId = "", imobileInlineSpotId = "";
	public String imobileIconSpotId = "", imobileWallSpotId = "", imobileFullscreenSpotId = "";
	public String adfuriAppKey = "";
	public String[] adfuriBannerKeys = {"", "", "", ""};
	public String[] adfuri250Keys = {""};
	public String adfuriInterKey = "", adfuriWallKey = "", adfuriRewardKey = "";
	public String adfuriMovieInterKey = "", adfuriIconKey = "";
	public String chartboostAppId = "", chartboostSignature = "";
	public String dtapPlacement = "", iconAstKey = "", facebookKey = "", extraKey = "";
	public String tapjoyKey = "", rewardAppKey = "";
	public String appName = "", defaultAppName = "";
}
