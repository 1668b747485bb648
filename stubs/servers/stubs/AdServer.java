// Test side: a plain stand-in for the ad servers the ad SDK names (sh.adserver.example,
// sb.adserver.example, logs.example, cdn.example). It answers from stubs/adserver/ads.json and
// from the request: the rewarded-video config by group and unit id ("G" and "u"), the native ad by
// unit id, VAST documents under /vast/<name>, a placeholder image for any .png and a placeholder
// video for any .mp4, and 200 with no body for everything else (log intake, beacons). Every
// request is kept in REQUESTS.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    /** One request as it arrived: method, host, path with query, body. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String body;

        Request(String method, String host, String path, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final String DIR = "stubs/adserver/";
    private static JSONObject rv;
    private static JSONObject ads;
    private static JSONObject vast;

    private AdServer() {}

    /** Loads the data once and (again) serves the ad hosts, which a test's own handler may have taken. */
    public static synchronized void start() {
        StubServer.register(AdServer::handle, "sh.adserver.example", "sb.adserver.example", "logs.example", "cdn.example");
        if (rv != null) return;
        try {
            JSONObject data = new JSONObject(new String(file("ads.json"), StandardCharsets.UTF_8));
            vast = data.getJSONObject("vast");
            ads = data.getJSONObject("native");
            rv = data.getJSONObject("rv");
        } catch (JSONException e) {
            throw new IllegalStateException(DIR + "ads.json", e);
        }
    }

    public static void clear() {
        REQUESTS.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        REQUESTS.add(new Request(exchange.getRequestMethod(), host, path + (query == null ? "" : "?" + query), body));

        if (path.startsWith("/sdk/a/rv/")) {
            Map<String, String> params = params(query);
            json(exchange, rv.optJSONObject(params.get("G") + "/" + params.get("u")));
        } else if (path.startsWith("/sdk/a/ncr/")) {
            json(exchange, ads.optJSONObject(String.valueOf(params(query).get("u"))));
        } else if (path.startsWith("/vast/")) {
            String xml = vast.optString(path.substring("/vast/".length()), null);
            StubServer.send(exchange, xml == null ? 404 : 200, "application/xml", xml == null ? "" : xml);
        } else if (path.endsWith(".png")) {
            StubServer.send(exchange, 200, "image/png", file("placeholder.png"));
        } else if (path.endsWith(".mp4")) {
            StubServer.send(exchange, 200, "video/mp4", file("placeholder.mp4"));
        } else {
            StubServer.send(exchange, 200, "text/plain", "");
        }
    }

    /** 200 with the JSON, or 204 (no ad) for a group or unit the data file doesn't know. */
    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        if (body == null) {
            StubServer.send(exchange, 204, "application/json", "");
        } else {
            StubServer.send(exchange, 200, "application/json", body.toString());
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] file(String name) {
        try {
            return Files.readAllBytes(Paths.get(DIR + name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
