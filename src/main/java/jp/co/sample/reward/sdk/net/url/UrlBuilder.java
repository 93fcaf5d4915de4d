package jp.co.sample.reward.sdk.net.url;

import java.util.regex.Pattern;

import jp.co.sample.reward.sdk.data.config.AppConfig;
import jp.co.sample.reward.sdk.error.UrlFormatException;

/**
 * Builds scheme://host[:port]/path on the reward host, the scheme from the "rewardscheme"
 * setting. A host that is not a host name or address, a port that is not a number, or a path
 * not starting with "/" fails.
 */
public class UrlBuilder {
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
    private String host;
    private String port;
    private String path;

    public static boolean isHost(String host) {
        return host != null && HOST.matcher(host).matches();
    }

    public UrlBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public UrlBuilder setPort(String port) {
        this.port = port;
        return this;
    }

    public UrlBuilder setHomePath(String path) {
        this.path = path;
        return this;
    }

    public String build() throws UrlFormatException {
        if (!isHost(host)) {
            throw new UrlFormatException("Host is wrong: " + host);
        }
        boolean hasPort = port != null && !port.isEmpty();
        if (hasPort && !port.matches("[0-9]{1,5}")) {
            throw new UrlFormatException("Port is wrong: " + port);
        }
        if (path == null || !path.startsWith("/")) {
            throw new UrlFormatException("Path is wrong: " + path);
        }
        return AppConfig.getInstance().getValue("rewardscheme") + "://" + host + (hasPort ? ":" + port : "") + path;
    }
}
