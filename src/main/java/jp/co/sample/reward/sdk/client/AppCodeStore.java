package jp.co.sample.reward.sdk.client;

import android.content.Context;

import jp.co.sample.reward.sdk.data.config.AppConfig;

/**
 * The app's reward app code, from the "rewardappcode" setting ("" until the app sets it).
 */
public class AppCodeStore {
    private final String appCode;

    private AppCodeStore(String appCode) {
        this.appCode = appCode == null ? "" : appCode;
    }

    public static AppCodeStore from(Context context) {
        return new AppCodeStore(AppConfig.getInstance().getValue("rewardappcode"));
    }

    public String getAppCode() {
        return appCode;
    }

    /**
     * Well formed: letters, digits, '-' and '_' only, at least one. The host decides whether the
     * code is known.
     */
    public static boolean isValid(String appCode) {
        return appCode != null && appCode.matches("[A-Za-z0-9_-]+");
    }
}
