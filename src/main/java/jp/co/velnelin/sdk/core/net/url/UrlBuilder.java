package jp.co.velnelin.sdk.core.net.url;

/**
 * The reward host's URL builder with the portal's setter names.
 */
public class UrlBuilder extends jp.co.sample.reward.sdk.net.url.UrlBuilder
{
    public UrlBuilder host(String host)
    {
        setHost(host);
        return this;
    }

    public UrlBuilder port(String port)
    {
        setPort(port);
        return this;
    }

    public UrlBuilder path(String path)
    {
        setHomePath(path);
        return this;
    }
}
