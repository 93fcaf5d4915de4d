/*
 * Decodes the stored text each time toDrawable is called; nothing is cached.
 */
package jp.co.velnelin.sdk.core.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * A toolbar icon given as a Base64 PNG.
 */
public class Base64Icon
{
    private final String base64Png;

    public Base64Icon(String base64Png)
    {
        this.base64Png = base64Png;
    }

    public Drawable toDrawable(Context context)
    {
        // Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray gives
        // null for bytes that are not an image.
        byte[] png = Base64.decode(base64Png, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
