package jp.co.velnelin.sdk.lib.config.app;

/**
 * The reward SDK's settings under the browser's name.
 */
public final class AppConfig {
    public static jp.co.sample.reward.sdk.data.config.AppConfig getInstance() {
        return jp.co.sample.reward.sdk.data.config.AppConfig.getInstance();
    }
}
