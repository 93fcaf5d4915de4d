package jp.co.vendor.sdk.core.network.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class HttpConnectionFactory {

    private HttpConnectionFactory() {
    }

    /**
     * Opens an http or https connection; any other URL (none, file:, ...) gives null.
     */
    public static HttpURLConnection open(URL url) throws IOException {
        if (url == null) {
            return null;
        }
        URLConnection connection = url.openConnection();
        return connection instanceof HttpURLConnection ? (HttpURLConnection) connection : null;
    }
}
