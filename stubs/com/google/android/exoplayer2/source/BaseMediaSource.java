/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Opens the media through its data source, as a renderer that decodes nothing, and measures its
 * length with the machine's ffprobe program.
 */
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
            return measure(dataSource.getRequestHeaders());
        } finally {
            dataSource.close();
        }
    }

    /**
     * Asks ffprobe for the length with the same headers and user agent; C.TIME_UNSET when it
     * tells none or cannot run. A live HLS playlist (no #EXT-X-ENDLIST) has none: ffprobe stops
     * waiting for it after two reloads that bring no new segment.
     */
    private long measure(Map<String, String> headers) {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-m3u8_hold_counters", "2", "-show_entries", "format=duration", "-of", "default=noprint_wrappers=1:nokey=1"));
        String userAgent = headers.remove("User-Agent");
        if (userAgent != null) command.addAll(Arrays.asList("-user_agent", userAgent));
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) lines.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        if (lines.length() > 0) command.addAll(Arrays.asList("-headers", lines.toString()));
        // Any scheme not starting with http, file included, goes to ffprobe as a bare path.
        command.add(uri.getScheme() != null && uri.getScheme().startsWith("http") ? uri.toString() : uri.getPath());
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String last = "";
            while ((line = reader.readLine()) != null) last = line.trim();
            process.waitFor();
            // ffprobe prints seconds, so a last line of 12.5 gives 12500 ms; with errors merged
            // into the output, a non-numeric last line such as an error message fails parsing and
            // gives C.TIME_UNSET.
            return (long) (Double.parseDouble(last) * 1000);
        } catch (Exception e) {
            return C.TIME_UNSET;
        }
    }
}
