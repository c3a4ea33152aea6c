/*
 * Resolves a master playlist to its best variant with chooseVariant, then loops: it fetches the
 * media playlist, downloads each segment not yet saved, and rewrites the local playlist through
 * write() after each one. The loop ends on #EXT-X-ENDLIST, on a stop, or on a stopped download;
 * then the local playlist gets its end tag. A failed fetch or download throws out of record(), and
 * RecordService reports it.
 */
package com.belmeno.tinycast.service;

import android.os.ResultReceiver;

import com.belmeno.tinycast.functions.HttpRequest;
import com.belmeno.tinycast.functions.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records an HLS stream: from a master playlist, the variant with the highest bandwidth. It keeps
 * fetching the playlist and saves each new segment as media_<n>.ts beside a local playlist that
 * lists them, until the playlist ends or it is stopped. 99 comes with the first segment, 100 once
 * two are saved, 0 at the end.
 */
public class HLSRecordService extends RecordService {
    public static String mediaName = "";
    public static String description = "";
    private static ResultReceiver recordReceiver;
    /**
     * Captures the BANDWIDTH attribute of a variant tag; a tag without one counts as 0.
     */
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern DURATION = Pattern.compile("#EXTINF:([\\d.]+)");

    public static void setRecordReceiver(ResultReceiver receiver) {
        recordReceiver = receiver;
    }

    @Override
    protected ResultReceiver getReceiver() {
        return recordReceiver;
    }

    @Override
    protected void setReceiver(ResultReceiver receiver) {
        recordReceiver = receiver;
    }

    @Override
    protected void setStatus(String mediaName, String description) {
        HLSRecordService.mediaName = mediaName;
        HLSRecordService.description = description;
    }

    @Override
    protected void record(File folder) throws Exception {
        String playlistUrl = mediaUrl;
        String playlist = fetch(playlistUrl);
        String variant = chooseVariant(playlistUrl, playlist);
        if (variant != null) {
            playlistUrl = variant;
            playlist = fetch(playlistUrl);
        }
        File localPlaylist = new File(folder, "playlist.m3u8");
        List<String> saved = new ArrayList<>();
        StringBuilder entries = new StringBuilder();
        // Stays 1 second until a #EXT-X-TARGETDURATION tag is seen; it sets both the local
        // playlist's target and the wait between refetches.
        double targetDuration = 1;
        while (!isStopped()) {
            // Fallback for a segment with no #EXTINF; within one pass, the last #EXTINF seen
            // carries over to later URI lines.
            String duration = "10";
            for (String line : playlist.split("\n")) {
                line = line.trim();
                Matcher extinf = DURATION.matcher(line);
                if (extinf.find()) duration = extinf.group(1);
                // 22 is the length of the tag, so the rest is the seconds; a value such as 6.006
                // later becomes 7 through Math.ceil.
                if (line.startsWith("#EXT-X-TARGETDURATION:")) targetDuration = Double.parseDouble(line.substring(22).trim());
                if (line.equals("") || line.startsWith("#")) continue;
                String segment = MediaUtils.resolveUrl(playlistUrl, line);
                // Segments are keyed by absolute URL, so entries repeated across refetches are
                // skipped; the list's size also gives the next file index.
                if (saved.contains(segment)) continue;
                String name = "media_" + saved.size() + ".ts";
                // A stopped download returns -1 and ends this pass; the stop flag then skips the
                // wait and ends the outer loop.
                if (download(segment, new File(folder, name), false) < 0) break;
                saved.add(segment);
                entries.append("#EXTINF:").append(duration).append(",\n").append(name).append('\n');
                // Rewritten without the end tag after every segment, so the local list stays an
                // open, growing HLS playlist.
                write(localPlaylist, (int) Math.ceil(targetDuration), entries, false);
                progress(saved.size() + " parts");
                // The first segment publishes the playlist path (99); the second sends 100.
                if (saved.size() == 1) report(99, localPlaylist.getAbsolutePath());
                if (saved.size() == 2) report(100, localPlaylist.getAbsolutePath());
            }
            if (playlist.contains("#EXT-X-ENDLIST")) break;
            // Waits half the target duration in 100 ms steps, checking for a stop each time: a 6 s
            // target gives up to 30 sleeps, 3000 ms in all.
            for (long waited = 0; waited < targetDuration * 500 && !isStopped(); waited += 100) Thread.sleep(100);
            if (!isStopped()) playlist = fetch(playlistUrl);
        }
        // With only one segment saved, 100 was never sent, so it is sent before the job ends.
        if (saved.size() == 1) report(100, localPlaylist.getAbsolutePath());
        // The closing write adds #EXT-X-ENDLIST; with no segments, no playlist file is written.
        if (!saved.isEmpty()) write(localPlaylist, (int) Math.ceil(targetDuration), entries, true);
    }

    // The URL of the highest-bandwidth variant of a master playlist, or null for a media playlist.
    static String chooseVariant(String playlistUrl, String playlist) {
        String best = null;
        long bestBandwidth = -1;
        long bandwidth = -1;
        // Set by a variant tag and cleared by the URI line after it, so URI lines without a
        // preceding tag are ignored.
        boolean streamInfo = false;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Matcher m = BANDWIDTH.matcher(line);
                bandwidth = m.find() ? Long.parseLong(m.group(1)) : 0;
                streamInfo = true;
            } else if (streamInfo && !line.equals("") && !line.startsWith("#")) {
                // Strictly greater, so among equal bandwidths the first variant wins; starting
                // from -1, even a variant without BANDWIDTH can be chosen.
                if (bandwidth > bestBandwidth) {
                    bestBandwidth = bandwidth;
                    best = MediaUtils.resolveUrl(playlistUrl, line);
                }
                streamInfo = false;
            }
        }
        return best;
    }

    private static void write(File file, int targetDuration, StringBuilder entries, boolean ended) throws Exception {
        String text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + targetDuration + "\n#EXT-X-MEDIA-SEQUENCE:0\n" + entries + (ended ? "#EXT-X-ENDLIST\n" : "");
        // The text goes to a .tmp file that is then renamed over the playlist, so a reader gets
        // the old text or the new text, not a partial write.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        out.write(text.getBytes("UTF-8"));
        out.close();
        if (!temp.renameTo(file)) throw new IOException("Cannot write " + file);
    }

    private String fetch(String url) throws Exception {
        String text = new HttpRequest().fetch(url, null, headers, userAgent);
        // The helper answers the literal "error" on failure; the exception ends record(), and
        // RecordService broadcasts the error.
        if (text.equals("error")) throw new IOException("Cannot open " + url);
        return text;
    }
}
