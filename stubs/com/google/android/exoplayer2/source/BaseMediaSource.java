/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** Opens the media through its data source, as a renderer that decodes nothing. */
public abstract class BaseMediaSource implements MediaSource {
    protected final DataSource.Factory dataSourceFactory;
    protected final Uri uri;

    protected BaseMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    /** Opens and closes the media; returns its duration in ms, or C.TIME_UNSET when the source gives none. */
    public long open() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(uri);
            return C.TIME_UNSET;
        } finally {
            dataSource.close();
        }
    }
}
