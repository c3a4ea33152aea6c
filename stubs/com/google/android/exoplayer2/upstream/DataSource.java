/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    /** Opens the media; returns its length in bytes, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    void close();

    interface Factory {
        DataSource createDataSource();
    }
}
