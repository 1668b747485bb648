/*
 * Lists the two request methods, whose toString gives the exact verb handed to HttpURLConnection.
 */
package jp.lorlevik.fluctsdk.media;

public enum HttpMethod {
    GET("GET"),
    POST("POST");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
