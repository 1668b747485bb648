/*
 * Holds the request, status code and body of one HTTP exchange in final fields, so the response
 * travels together with the request that produced it and cannot change afterwards.
 */
package jp.lorlevik.fluctsdk.media;

/**
 * The status and body HttpClient got for a request.
 */
public class HttpResponse {
    private final HttpRequest request;
    private final int statusCode;
    private final String body;

    public HttpResponse(HttpRequest request, int statusCode, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
