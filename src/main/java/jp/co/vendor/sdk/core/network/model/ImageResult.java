package jp.co.vendor.sdk.core.network.model;

import android.graphics.Bitmap;

/**
 * A downloaded image, decoded, with the name it was asked under.
 */
public class ImageResult {
    private String imageName;
    private Bitmap bitmap;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
