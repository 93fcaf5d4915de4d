package jp.co.velnelin.sdk.core.util;

import android.graphics.Color;

/**
 * The colour of toolbar titles on the web views' white toolbars.
 */
public class ThemeColors
{
    public static int getTitleColor()
    {
        return Color.DKGRAY;
    }
}
