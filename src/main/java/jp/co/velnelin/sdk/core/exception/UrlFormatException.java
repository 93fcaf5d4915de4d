package jp.co.velnelin.sdk.core.exception;

/**
 * The URL error UrlBuilder throws, under the portal's name.
 */
public class UrlFormatException extends jp.co.sample.reward.sdk.error.UrlFormatException
{
    public UrlFormatException(String message)
    {
        super(message);
    }
}
