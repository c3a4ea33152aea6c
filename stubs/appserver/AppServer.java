/*
 * Stand-in for the app's own server (not available): a small HTTP server for this machine.
 * POST <version>/start.php registers an unknown device (a new DeviceNo and DeviceHash), keeps a
 * known one, and answers the start settings from a JSON settings file; /useragent/ serves the
 * user-agent sync page, which records the user agent of whoever opens it, and its images;
 * /privacy/android and /terms/android are the licence's policy pages.
 * Run: java -cp target/classes appserver.AppServer [port] [settings file]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    private final HttpServer server;
    private final Path settings;
    private final Map<Long, String> devices = new ConcurrentHashMap<>();
    private final Map<String, String> userAgents = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastDeviceNo = 1000;

    public AppServer(int port, Path settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new AppServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/appserver/settings.json"));
        System.out.println("App server on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    // The user agent that opened the sync page for this id, or null.
    public String syncedUserAgent(String id) {
        return userAgents.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/start.php") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, "application/json", start(form(read(exchange.getRequestBody()))).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/useragent/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", Files.readAllBytes(settings.resolveSibling("sync.png")));
            } else if (path.equals("/useragent/index.php")) {
                String id = form(String.valueOf(exchange.getRequestURI().getRawQuery())).get("id");
                String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                if (id != null && userAgent != null) userAgents.put(id, userAgent);
                send(exchange, 200, "text/html", page("TinyCast", userAgent));
            } else if (path.equals("/privacy/android")) {
                send(exchange, 200, "text/html", page("Privacy Policy", "TinyCast keeps its bookmarks, histories and settings on this device."));
            } else if (path.equals("/terms/android")) {
                send(exchange, 200, "text/html", page("Terms of Use", "TinyCast is provided as is, without warranty of any kind."));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String start(Map<String, String> params) throws IOException {
        long deviceNo = parseLong(params.get("DeviceNo"));
        String deviceHash = params.getOrDefault("DeviceHash", "");
        if (deviceNo == 0 || !deviceHash.equals(devices.get(deviceNo))) {
            deviceNo = ++lastDeviceNo;
            deviceHash = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            devices.put(deviceNo, deviceHash);
        }
        // The settings file is a JSON object: the device's fields are added before its closing brace.
        String answer = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).trim();
        return answer.substring(0, answer.lastIndexOf('}')) + ", \"DeviceNo\": " + deviceNo + ", \"DeviceHash\": \"" + deviceHash + "\"}";
    }

    private static byte[] page(String title, String line) {
        return ("<html><body><h1>" + title + "</h1><p>" + line + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int r;
        while ((r = in.read(buffer)) != -1) out.write(buffer, 0, r);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
