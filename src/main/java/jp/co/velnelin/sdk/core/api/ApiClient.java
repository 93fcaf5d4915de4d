package jp.co.velnelin.sdk.core.api;

/**
 * The reward host's sync client under the portal's name.
 */
public final class ApiClient
{
    public static jp.co.sample.reward.sdk.client.ApiClient getInstance()
    {
        return jp.co.sample.reward.sdk.client.ApiClient.getInstance();
    }
}
