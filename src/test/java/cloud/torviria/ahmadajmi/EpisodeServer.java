/*
 * Test-only HTTP server built on the JDK's com.sun.net.httpserver. The constructor binds to
 * localhost, routes every path to handle on a cached thread pool so that a slow response does not
 * hold up others, and starts serving. Tests take URLs from url, compare downloaded bytes with
 * bytes, and close stops the server without delay.
 */
package cloud.torviria.ahmadajmi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * An HTTP server on this machine serving episode audio: "*.mp3" answers with bytes made from the
 * path (while slow, it drips bytes until the client goes), "*.html" is a web page, anything else
 * is 404.
 */
final class EpisodeServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile because tests set it while handler threads read it.
     */
    volatile boolean slow;

    EpisodeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Deterministic for each path: the same path always yields the same 40000 bytes, so tests can
     * compare a download with a second call for that path.
     */
    static byte[] bytes(String path) {
        byte[] bytes = new byte[40000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (path.hashCode() + i * 31);
        return bytes;
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (slow && path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes the response chunked, so the client cannot know the total
                // size.
                exchange.sendResponseHeaders(200, 0);
                // 1000 writes of 1024 bytes with 20 ms pauses last about 20 seconds, unless a
                // write fails because the client has gone.
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } else if (path.endsWith(".mp3") || path.endsWith(".html")) {
                byte[] body = bytes(path);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
