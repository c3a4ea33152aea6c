/*
 * A JDK HTTP server on a free loopback port. Tests register answers by exact path with serve() and
 * point code at url(path). Afterwards they read paths, every request in order, and requests, the
 * last headers per path. One handler on "/" answers everything; close() stops it at once.
 */
package com.belmeno.tinycast;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on this machine that answers what a test sets and records the requests. */
public class TestServer implements AutoCloseable {
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final Map<String, Headers> requests = new ConcurrentHashMap<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() and port() read back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Extra headers as name, value pairs. */
    public TestServer serve(String path, int code, String type, byte[] body, String... headers) {
        // A later call for the same path replaces the earlier answer.
        answers.put(path, new Object[]{code, type, body, headers});
        return this;
    }

    public TestServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        requests.put(path, exchange.getRequestHeaders());
        Object[] answer = answers.get(path);
        // Unregistered paths get a plain-text 404 instead of an error.
        if (answer == null) answer = new Object[]{404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), new String[0]};
        String[] headers = (String[]) answer[3];
        // Read as name, value pairs; an odd last name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        // Set after the extra headers, so it replaces any Content-Type among them.
        exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
        byte[] body = (byte[]) answer[2];
        // An empty body is sent with length -1, which the JDK server treats as no body; any other
        // body gets a fixed length.
        exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
