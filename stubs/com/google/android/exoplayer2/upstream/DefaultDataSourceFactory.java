/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/** Opens local files, and http(s) URLs with the user agent. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource http;

            public long open(Uri uri) throws IOException {
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    http = new DefaultHttpDataSourceFactory(userAgent).createDataSource();
                    return http.open(uri);
                }
                // Every non-http(s) URI is taken as a file path, so content and asset URIs, which
                // ExoPlayer's default source opens, fail here.
                File file = new File(uri.getPath());
                if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(uri.getPath());
                return file.length();
            }

            public void close() {
                if (http != null) http.close();
            }

            public Map<String, String> getRequestHeaders() {
                return http != null ? http.getRequestHeaders() : DataSource.super.getRequestHeaders();
            }
        };
    }
}
