/*
 * Static helpers that read the context's resources, plus a connectivity check that defers to
 * NetworkUtil.
 */
package jp.co.velnelin.sdk.core.display;

import android.content.Context;
import android.content.res.Resources;

import jp.co.sample.reward.sdk.prefs.NetworkUtil;

/**
 * Screen metrics, colours and connectivity of this device, for all parts of the reward SDK.
 */
public class DeviceInfo
{
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int resId)
    {
        // Resources.getColor without a theme is deprecated on newer APIs, hence the suppression.
        return context.getResources().getColor(resId);
    }

    public static float getDensity(Resources resources)
    {
        return resources.getDisplayMetrics().density;
    }

    public static int dpToPx(Resources resources, int dp)
    {
        // Rounds to the nearest pixel: at density 1.5, 3 dp is 4.5 and becomes 5.
        return Math.round(dp * getDensity(resources));
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isDeviceOnline(Context context)
    {
        // Counts a network that is still connecting as online.
        return NetworkUtil.isConnected(context);
    }
}
