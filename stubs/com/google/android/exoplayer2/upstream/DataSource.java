/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes a Uri, not a DataSpec, and cannot read.
 */
public interface DataSource {
    /** Opens the media; returns its length in bytes, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    void close();

    /** The request headers, user agent included, that the opened media was asked for with. */
    default Map<String, String> getRequestHeaders() {
        return new HashMap<>();
    }

    interface Factory {
        DataSource createDataSource();
    }
}
