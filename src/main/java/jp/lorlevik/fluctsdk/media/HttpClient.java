/*
 * Performs one blocking HTTP call over HttpURLConnection and returns its status code and body as
 * an HttpResponse, so it has to run off the main thread. The method, headers, timeouts and an
 * optional POST body all come from the HttpRequest. IO failures propagate to the caller after the
 * connection is released.
 */
package jp.lorlevik.fluctsdk.media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

    /**
     * Five seconds by default, and TrackingSender sets the same value explicitly.
     */
    private int timeoutMillis = 5000;

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        URL url = request.getUrl();

        HttpURLConnection connection = null;
        OutputStream output = null;
        BufferedReader reader = null;
        int responseCode;
        String body;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(request.getMethod().toString());
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            // A body is written only for POST, so a GET ignores any body set on the request.
            if (request.getMethod() == HttpMethod.POST && request.getBody() != null) {
                connection.setDoOutput(true);
                output = connection.getOutputStream();
                // getBytes uses the platform default charset.
                output.write(request.getBody().getBytes());
            }
            responseCode = connection.getResponseCode();

            InputStream stream;
            // 4xx and 5xx bodies are read from the error stream, because getInputStream throws for
            // those codes; for example, 404 / 100 is 4. A null stream, as when there is no body,
            // yields an empty string.
            if (responseCode / 100 == 4 || responseCode / 100 == 5) {
                stream = connection.getErrorStream();
            } else {
                stream = connection.getInputStream();
            }
            if (stream != null) {
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so the lines "a" and "b" come back joined as
                    // "ab".
                    buffer.append(line);
                }
                body = buffer.toString();
            } else {
                body = "";
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                    // Swallowing exception
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    // Swallowing exception
                }
            }
        }

        return new HttpResponse(request, responseCode, body);
    }
}
