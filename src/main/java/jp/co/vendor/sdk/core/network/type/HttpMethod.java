package jp.co.vendor.sdk.core.network.type;

/**
 * The request methods ApiRequestTask sends, by their HTTP names.
 */
public enum HttpMethod {
    GET("GET"),
    POST("POST");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
