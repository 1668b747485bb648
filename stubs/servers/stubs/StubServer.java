// Test side: the one HTTPS server on port 443 that the stub servers share. stubs/hosts maps the
// servers' host names to this machine; each stub registers a handler for its own host names, and
// requests reach it by their Host header. It runs until the JVM ends.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StubServer() {}

    public static synchronized void register(HttpHandler handler, String... hosts) {
        for (String host : hosts) HANDLERS.put(host, handler);
        if (server == null) start();
    }

    private static void start() {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("localhost"), 443);
            for (int tries = 0; server == null; tries++) {
                try {
                    server = HttpsServer.create(address, 0);
                } catch (BindException e) {
                    if (tries == 120) throw e; // another run holds the port: wait for it
                    Thread.sleep(1000);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stub server", e);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = HANDLERS.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "no stub for " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole response; 204 and 304 go without a body. */
    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = status == 204 || status == 304 || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
