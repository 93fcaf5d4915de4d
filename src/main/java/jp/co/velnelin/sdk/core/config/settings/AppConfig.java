package jp.co.velnelin.sdk.core.config.settings;

/**
 * The reward SDK's settings under the portal's name.
 */
public final class AppConfig
{
    public static jp.co.sample.reward.sdk.data.config.AppConfig getInstance()
    {
        return jp.co.sample.reward.sdk.data.config.AppConfig.getInstance();
    }
}
