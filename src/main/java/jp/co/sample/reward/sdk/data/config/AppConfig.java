package jp.co.sample.reward.sdk.data.config;

import java.util.HashMap;
import java.util.Map;

import jp.co.velnelin.sdk.core.config.settings.AppEnvironment;

/**
 * The reward SDK's settings, one object for all its parts (the portal and browser read it
 * too). No reward host or app code is known: both default to "", which builds no URL and fails
 * the app code check, until the app (or a test) sets them with put.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private final Map<String, String> values = new HashMap<String, String>();

    public static AppConfig getInstance() {
        return instance;
    }

    private AppConfig() {
        put("rewardhost", "");
        put("rewardscheme", "https");
        put("rewardapiport", "");
        put("rewardappcode", "");
        put("rewardenvironment", AppEnvironment.PRD.name());
        put("rewardactionofflinecount", "50");
        put("rewardhome", "/portal/home");
        put("rewardsetting", "/portal/setting");
        put("rewardpointhistory", "/portal/history");
        put("rewardcomplete", "/portal/complete");
        put("rewardagreement", "/portal/agreement");
        put("rewardsettingtitle", "Settings");
        put("rewardpointhistorytitle", "Point history");
        put("rewardadsprotocol", "rewardads:");
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized String getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return getValue(key);
    }

    public AppEnvironment getEnvironment() {
        return AppEnvironment.valueOf(getValue("rewardenvironment"));
    }
}
