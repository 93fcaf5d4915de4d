package jp.co.velnelin.sdk.core.util;

import android.net.Uri;

import jp.co.sample.reward.sdk.data.config.AppConfig;

/**
 * Sorts the portal's pages by kind, from their paths on the reward host (settings rewardhome,
 * rewardsetting, rewardpointhistory, rewardcomplete, rewardagreement). Any other URL, or null,
 * is of no kind.
 */
public class UrlUtils
{
    private static boolean isPage(String url, String pathKey)
    {
        if (url == null)
        {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = AppConfig.getInstance().getString(pathKey);
        return AppConfig.getInstance().getString("rewardhost").equals(uri.getHost()) && uri.getPath() != null
                && (path == null || uri.getPath().equals(path) || uri.getPath().startsWith(path + "/"));
    }

    /**
     * The terms page must be answered before the portal can be left.
     */
    public static boolean hidesCloseButton(String url)
    {
        return isPage(url, "rewardagreement");
    }

    /**
     * Home is the portal's root, and the terms page must be answered.
     */
    public static boolean blocksBackNavigation(String url)
    {
        return isPage(url, "rewardhome") || isPage(url, "rewardagreement");
    }

    public static boolean isPointHistoryPage(String url)
    {
        return isPage(url, "rewardpointhistory");
    }

    public static boolean isSettingPage(String url)
    {
        return isPage(url, "rewardsetting");
    }

    /**
     * After a claim completes, back goes home rather than into the claim again.
     */
    public static boolean returnsToHome(String url)
    {
        return isPage(url, "rewardcomplete");
    }

    /**
     * Any page of the reward host.
     */
    public static boolean showsSettingsButton(String url)
    {
        return isPage(url, null);
    }
}
