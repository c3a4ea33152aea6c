/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** No RTMP client here: opening fails. */
public final class RtmpDataSourceFactory implements DataSource.Factory {
    public DataSource createDataSource() {
        return new DataSource() {
            public long open(Uri uri) throws IOException {
                throw new IOException("RTMP is not supported: " + uri);
            }

            public void close() {
            }
        };
    }
}
