package jp.co.velnelin.sdk.lib.config.app;

/**
 * The reward SDK's environments under the browser's name.
 */
public final class AppEnvironment {
    public static final jp.co.velnelin.sdk.core.config.settings.AppEnvironment STG = jp.co.velnelin.sdk.core.config.settings.AppEnvironment.STG;
}
