/*
 * Holds a ready request: a URL whose query is already built, plus the method, body and headers.
 * Builder creates it. Parameters collected by addParam are URL-encoded and joined onto the URL
 * only in build(), which then parses the result and throws IllegalStateException if it is
 * malformed.
 */
package jp.lorlevik.fluctsdk.media;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private final URL url;
    private final HttpMethod method;
    private final String body;
    private final Map<String, String> headers;

    private HttpRequest(URL url, HttpMethod method, String body, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    public URL getUrl() {
        return url;
    }

    HttpMethod getMethod() {
        return method;
    }

    String getBody() {
        return body;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {
        private String url;
        private HttpMethod method;
        private final Map<String, String> headers;
        private final Map<String, String> params;
        private String body;

        public Builder(String url) {
            this.url = url;
            this.method = HttpMethod.GET;
            this.headers = new HashMap<>();
            this.params = new HashMap<>();
        }

        /**
         * Extends a built request with more params. The stored URL keeps its query, the params map
         * starts empty, and the header map is the same instance as the source's, not a copy.
         */
        public Builder(HttpRequest request) {
            this.url = request.getUrl().toString();
            this.method = request.getMethod();
            this.headers = request.getHeaders();
            this.body = request.getBody();
            this.params = new HashMap<>();
        }

        public Builder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Builder addParam(@NonNull String key, @NonNull String value) {
            try {
                // Encodes with the device's default charset and turns form-style plus signs into
                // %20. A space therefore becomes %20 and a slash %2F, while an empty value yields
                // a bare key=.
                value = URLEncoder.encode(value, Charset.defaultCharset().name())
                        .replace("+", "%20");
            } catch (UnsupportedEncodingException ignored) {
                // Swallowing exception
            }
            // A repeated key replaces the earlier value.
            params.put(key, value);
            return this;
        }

        public HttpRequest build() {
            if (!params.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                if (url.contains("?")) {
                    builder.append("&");
                } else {
                    builder.append("?");
                }
                // HashMap gives no fixed order, so the order of parameters in the URL can vary.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.append(entry.getKey());
                    builder.append("=");
                    builder.append(entry.getValue());
                    builder.append("&");
                }
                // Drops the trailing '&'; for example, params a=1 and b=2 on a bare URL give
                // ?a=1&b=2, in either order.
                builder.delete(builder.length() - 1, builder.length());
                // The extended URL is stored back in url, so each further build() on the same
                // builder appends the params once more.
                url = url + builder.toString();
            }

            URL finalUrl;
            try {
                finalUrl = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalStateException("illegal URL: " + url);
            }
            return new HttpRequest(finalUrl, method, body, headers);
        }
    }
}
