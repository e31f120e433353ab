package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the app's API and web hosts, which can't be had here. It serves the files under a
 * folder on a loopback port, each at its path (api/system/site answers GET /api/system/site), 404
 * for the rest, and sends every https request of this JVM there with the same path.
 */
public final class ApiServer {
    private ApiServer() {}

    public static HttpServer start(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("stubs.api.port", String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    // Unlike real hosts, only the URL's path and query are kept, so every https
                    // host, the CDN one in SplashTest included, reads the same folder over plain
                    // http.
                    return new URL("http://127.0.0.1:" + System.getProperty("stubs.api.port") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier start in this JVM; it reads the port of the newest server.
        }
        return server;
    }
}
