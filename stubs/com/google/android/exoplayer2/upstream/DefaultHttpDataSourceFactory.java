/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Opens the URL over HTTP with the user agent and the default request properties. */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;
    private final HttpDataSource.RequestProperties requestProperties = new HttpDataSource.RequestProperties();

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return requestProperties;
    }

    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            private HttpURLConnection connection;

            // Only the status and length are fetched; the body is never read, as there is no read
            // method.
            public long open(Uri uri) throws IOException {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
                int code = connection.getResponseCode();
                // Any non-2xx code is a plain IOException here, where ExoPlayer throws
                // InvalidResponseCodeException.
                if (code < 200 || code > 299) throw new IOException("Response code: " + code);
                return connection.getContentLengthLong();
            }

            public Map<String, String> getRequestHeaders() {
                Map<String, String> headers = requestProperties.getSnapshot();
                headers.put("User-Agent", userAgent);
                return headers;
            }

            public void close() {
                if (connection != null) connection.disconnect();
            }
        };
    }
}
