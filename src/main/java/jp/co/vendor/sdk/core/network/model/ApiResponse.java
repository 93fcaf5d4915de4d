package jp.co.vendor.sdk.core.network.model;

import java.net.URL;
import java.util.List;

/**
 * One answered request: the cookies the server set, the URL asked and the body of the 200.
 */
public class ApiResponse {
    private List<String> cookies;
    private URL url;
    private String body;

    public List<String> getCookies() {
        return cookies;
    }

    public void setCookies(List<String> cookies) {
        this.cookies = cookies;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
