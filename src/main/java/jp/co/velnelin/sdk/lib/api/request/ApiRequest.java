package jp.co.velnelin.sdk.lib.api.request;

/**
 * The reward host's API under the browser's name.
 */
public class ApiRequest extends jp.co.sample.reward.sdk.net.http.ApiRequest {
}
