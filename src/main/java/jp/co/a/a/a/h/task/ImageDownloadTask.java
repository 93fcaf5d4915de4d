/*
 * Downloads one image with a GET request on an AsyncTask worker thread and reports it to an
 * ImageCallback on the main thread as a Bitmap. The constructor parses the URL; if that fails, it
 * calls onError at once on the calling thread and cancels the task. doInBackground delegates to
 * downloadImage, which returns the raw bytes or null and records failures in the error field.
 * onPostExecute delegates to deliverImage, which reports that error and, when the bytes decode,
 * sends an ImageResult carrying the constructor's image name.
 */
package jp.co.a.a.a.h.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.vendor.sdk.core.network.model.ImageResult;
import jp.co.a.a.a.h.callback.ImageCallback;
import jp.co.vendor.sdk.core.network.connection.HttpConnectionFactory;

public class ImageDownloadTask extends AsyncTask<String, String, byte[]> {
    private URL imageUrl;
    private String imageName;

    private ImageCallback listener;
    /**
     * Written on the worker thread and read in deliverImage; null means no failure was recorded.
     */
    private String error;

    /**
     * On a malformed URL the listener and imageName are never stored, so deliverImage sends
     * nothing for this instance; cancel(true) makes AsyncTask call onCancelled instead of
     * onPostExecute.
     */
    public ImageDownloadTask(String url, String imageName, ImageCallback listener) {
        try {
            imageUrl = new URL(url);
            this.listener = listener;
            this.imageName = imageName;
        } catch (MalformedURLException ex) {
            Log.d("SampleBonusKit", "Image URL is invalid");
            if (listener != null) {
                listener.onError("Image URL is invalid");
            }
            this.cancel(true);
        }
    }

    /**
     * The extension is taken from the last '.' in the whole URL and matched case-sensitively. For
     * example, ".../a.png" gives "image/png", while ".../a.png?v=2" gives ".png?v=2" and so null;
     * ".JPG" and a URL without a '.' also give null.
     */
    private String getMimeType() {
        String url = imageUrl.toString();
        if (url.lastIndexOf(".") < 0) {
            return null;
        }
        String extension = url.substring(url.lastIndexOf("."));
        if (".jpeg".equals(extension) || ".jpg".equals(extension)) {
            return "image/jpeg";
        } else if (".png".equals(extension)) {
            return "image/png";
        } else if (".gif".equals(extension)) {
            return "image/gif";
        } else if (".bmp".equals(extension)) {
            return "image/bmp";
        }
        return null;
    }

    /**
     * A failed download reports onError here, on the main thread. Empty or undecodable data
     * produces no callback at all, neither onImage nor onError.
     */
    protected void deliverImage(byte[] imageData) {
        super.onPostExecute(imageData);
        // Execution continues after onError, but a recorded error always comes with null data, so
        // onImage cannot follow.
        if (this.listener != null && error != null) {
            listener.onError(error);
        }

        Bitmap bitmap = null;
        if (imageData != null && imageData.length > 0) {
            // decodeByteArray returns null for bytes it cannot decode, which is what suppresses
            // onImage.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        if (this.listener != null && bitmap != null) {
            ImageResult imageResult = new ImageResult();
            imageResult.setImageName(imageName);
            imageResult.setBitmap(bitmap);
            listener.onImage(imageResult);
        }
    }

    protected byte[] downloadImage(String... params) {
        byte[] result = null;
        InputStream in = null;
        try {
            // A null connection returns null without setting error, so neither onError nor onImage
            // is called.
            HttpURLConnection connection = HttpConnectionFactory.open(imageUrl);
            if (connection == null) {
                return null;
            }

            // Setup connection
            connection.setRequestMethod("GET");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            // The guessed type is sent as a Content-Type request header and is omitted when null.
            String mimeType = getMimeType();
            if (mimeType != null) {
                connection.setRequestProperty("Content-Type", mimeType);
            }

            // Send GET Request
            connection.connect();

            // Check response code
            int responseCode = connection.getResponseCode();
            Log.d("SampleBonusKit", "API response code: " + responseCode);

            // Only a 200 yields bytes; for example, a 404 records error and returns null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            } else {
                // Reported by deliverImage on the main thread.
                error = "Image download Connection failed";
                return null;
            }

            // Read response
            byte[] buffer = new byte[8096];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int size;
            while ((size = in.read(buffer)) > 0) {
                bout.write(buffer, 0, size);
            }

            // An empty body gives a zero-length array, which deliverImage does not try to decode.
            result = bout.toByteArray();
        } catch (IOException ex) {
            Log.d("SampleBonusKit", "Connection failed");
            // result stays null, and deliverImage reports the error on the main thread.
            error = "Image download Connection failed";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.d("SampleBonusKit", "Image download InputStream close failed");
                }
            }
        }

        return result;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        return downloadImage(params);
    }

    @Override
    protected void onPostExecute(byte[] response) {
        deliverImage(response);
    }
}
