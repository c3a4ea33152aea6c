/*
 * Sends GET and form POST requests through HttpURLConnection; prepare builds every connection with
 * a 15 second timeout and the given cookies, JSON headers and user agent. The text calls read the
 * whole body as UTF-8 and then disconnect. The two open calls return a connected connection, which
 * the caller reads and disconnects. Any exception, malformed header JSON included, ends in the
 * call's failure value.
 */
package com.belmeno.tinycast.functions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Headers are a JSON object of request headers. The text calls return "error" when the request
 * fails or answers with an error code.
 */
public class HttpRequest {
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;

    public String sendPost(String url, Map<String, String> params, String headers, String userAgent) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Builds the form body in the map's iteration order; for example, a=1 and b="x y"
                // give a=1&b=x+y.
                if (body.length() > 0) body.append('&');
                // A null value is sent as an empty one.
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            // No cookies are sent with a POST.
            HttpURLConnection connection = prepare(url, null, headers, userAgent);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set after prepare, so it replaces any Content-Type given in the headers JSON.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body must be written before read asks for the response code.
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return read(connection);
        } catch (Exception e) {
            return "error";
        }
    }

    public String fetch(String url, String cookies, String headers, String userAgent) {
        try {
            return read(prepare(url, cookies, headers, userAgent));
        } catch (Exception e) {
            return "error";
        }
    }

    // Does not follow redirects: the caller reads the Location header itself. Null on failure.
    public HttpURLConnection openConnection(String url, String cookies, String headers, String userAgent) {
        try {
            HttpURLConnection connection = prepare(url, cookies, headers, userAgent);
            // A redirect comes back as it is, with its 3xx code.
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            return connection;
        } catch (Exception e) {
            return null;
        }
    }

    // Follows redirects to the media; null only when it cannot connect. The caller reads the
    // answer: getInputStream throws on an error code.
    public HttpURLConnection openMediaConnection(String url, String cookies, String headers, String userAgent) {
        try {
            HttpURLConnection connection = prepare(url, cookies, headers, userAgent);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            return connection;
        } catch (Exception e) {
            return null;
        }
    }

    // A connection with the cookies, headers and user agent set, not yet connected.
    public static HttpURLConnection prepare(String url, String cookies, String headers, String userAgent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // A null or empty user agent leaves the connection's default User-Agent in place.
        if (userAgent != null && !userAgent.equals("")) connection.setRequestProperty("User-Agent", userAgent);
        if (cookies != null && !cookies.equals("")) connection.setRequestProperty("Cookie", cookies);
        if (headers != null && !headers.equals("")) {
            JSONObject json = new JSONObject(headers);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is sent as its text form, so numbers and booleans work too. The
                // headers are set after the user agent and the cookies, so a User-Agent or Cookie
                // key in the JSON replaces them.
                connection.setRequestProperty(key, json.get(key).toString());
            }
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try {
            // A code of 400 or more returns "error" without reading the body; the finally block
            // still disconnects.
            if (connection.getResponseCode() >= 400) return "error";
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KiB chunks until read returns -1, holding the whole body in memory.
            byte[] buffer = new byte[8192];
            int r;
            while ((r = in.read(buffer)) != -1) out.write(buffer, 0, r);
            in.close();
            // Always decodes as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
