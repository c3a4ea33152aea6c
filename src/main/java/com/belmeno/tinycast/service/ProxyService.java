/*
 * relay() starts the server lazily, files the URL's request data under a hash id in the shared
 * relays map, and returns a local URL. RelayServer.serve() looks the id up, repeats the request
 * upstream with the stored data, and streams the answer back. Playlist answers are rewritten by
 * relayPlaylist(), which calls relay() for every entry, so segments take the same path.
 */
package com.belmeno.tinycast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belmeno.tinycast.functions.HttpRequest;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.functions.UiHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * Relays web media to a cast device that lacks the page's headers, cookies and user agent:
 * relay() saves them under an id and makes sure that the relay server runs, and the device asks
 * this server for the id. The entries of an HLS playlist are relayed too. The server stops with
 * the service.
 */
public class ProxyService extends Service {
    public static final int PORT = 3490;
    /**
     * Keyed by the hash of the URL, so relaying the same URL again gives the same id and replaces
     * its headers and user agent; entries are never removed.
     */
    private static final Map<String, String[]> relays = new ConcurrentHashMap<>();
    private static RelayServer server;

    // Saves the URL with its headers (a JSON object) and user agent; answers the URL to cast.
    public static synchronized String relay(String url, String headers, String userAgent) {
        // Synchronized with onDestroy, which nulls the server, so the first relay() after a stop
        // starts a new one.
        if (server == null) {
            server = new RelayServer(PORT);
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String id = UiHelper.hash(url);
        relays.put(id, new String[]{url, headers, userAgent});
        String ip = MediaUtils.getLocalIpAddress();
        return "http://" + (ip.equals("error") ? "localhost" : ip) + ":" + PORT + "/" + id;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(PORT, UiHelper.buildNotification(this, "").build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (ProxyService.class) {
            if (server != null) server.stop();
            server = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static class RelayServer extends NanoHTTPD {
        RelayServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String[] relay = relays.get(session.getUri().substring(1));
            if (relay == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            try {
                HttpURLConnection connection = HttpRequest.prepare(relay[0], null, relay[1], relay[2]);
                String range = session.getHeaders().get("range");
                // Forwarding the device's Range header lets seeking reach the upstream server,
                // whose Content-Range is copied back below.
                if (range != null) connection.setRequestProperty("Range", range);
                int code = connection.getResponseCode();
                // Error statuses still pass their body through from the error stream, with the
                // same code.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String type = connection.getContentType();
                long length = connection.getContentLengthLong();
                // A playlist is recognised by ".m3u8" in the URL or an mpegurl content type, and
                // only on success; the rewritten text replaces both the stream and its length.
                if (code < 400 && (relay[0].contains(".m3u8") || (type != null && type.contains("mpegurl")))) {
                    byte[] playlist = relayPlaylist(relay, in);
                    in = new ByteArrayInputStream(playlist);
                    length = playlist.length;
                }
                // A negative length means upstream gave none, so the body is sent chunked.
                Response response = length >= 0 ? newFixedLengthResponse(status(code), type, in, length) : newChunkedResponse(status(code), type, in);
                String contentRange = connection.getHeaderField("Content-Range");
                if (contentRange != null) response.addHeader("Content-Range", contentRange);
                return response;
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
            }
        }

        private static Response.IStatus status(final int code) {
            // Codes without a NanoHTTPD constant fall back to 200 OK.
            Response.Status status = Response.Status.lookup(code);
            return status != null ? status : Response.Status.OK;
        }

        // Each entry of the playlist becomes a relay with the same headers and user agent.
        private static byte[] relayPlaylist(String[] relay, InputStream in) throws IOException {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int r;
            while ((r = in.read(buffer)) != -1) raw.write(buffer, 0, r);
            in.close();
            StringBuilder out = new StringBuilder();
            for (String line : raw.toString("UTF-8").split("\n")) {
                String entry = line.trim();
                // Tags and blank lines pass through unchanged; each URI line, relative or
                // absolute, is resolved against the playlist URL and replaced by its relay URL,
                // which also registers it.
                if (!entry.equals("") && !entry.startsWith("#")) {
                    String url = MediaUtils.resolveUrl(relay[0], entry);
                    // Lines the resolver answers "error" for stay as they were.
                    if (!url.equals("error")) line = relay(url, relay[1], relay[2]);
                }
                out.append(line).append('\n');
            }
            return out.toString().getBytes("UTF-8");
        }
    }
}
