package jp.co.sample.reward.sdk.error;

/**
 * A reward host URL that cannot be built from the settings.
 */
public class UrlFormatException extends Exception {
    public UrlFormatException(String message) {
        super(message);
    }
}
