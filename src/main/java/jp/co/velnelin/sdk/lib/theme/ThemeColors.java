package jp.co.velnelin.sdk.lib.theme;

/**
 * The web views' toolbar title colour under the browser's name.
 */
public class ThemeColors {
    public static int getTextColor() {
        return jp.co.velnelin.sdk.core.util.ThemeColors.getTitleColor();
    }
}
