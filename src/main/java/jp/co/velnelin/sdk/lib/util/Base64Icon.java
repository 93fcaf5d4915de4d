package jp.co.velnelin.sdk.lib.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The portal's Base64 PNG icon under the browser's names.
 */
public class Base64Icon extends jp.co.velnelin.sdk.core.display.Base64Icon {
    public Base64Icon(String base64Png) {
        super(base64Png);
    }

    public Drawable getDrawable(Context context) {
        return toDrawable(context);
    }
}
