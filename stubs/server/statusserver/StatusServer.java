/*
 * Stand-in for the app-status and promo-apps server, which can't be had here: a small HTTP server
 * on this machine's loopback, at the port the app's app_status_uri and apps_uri name. It serves
 * the JSON files under stubs/server/data by path (a missing one is a 404), or the body a test has
 * put at a path with serve().
 */
package statusserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatusServer {

    public static final int PORT = 8765;
    private static final Path DATA = Paths.get("stubs", "server", "data").toAbsolutePath();
    private static final Map<String, String> served = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = DATA.resolve(path.substring(1)).normalize();
            int status = 200;
            byte[] body;
            if (served.containsKey(path)) {
                body = served.get(path).getBytes(StandardCharsets.UTF_8);
            } else if (file.startsWith(DATA) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = ("No such file: " + path).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        served.clear();
    }

    public static void serve(String path, String body) {
        served.put(path, body);
    }
}
