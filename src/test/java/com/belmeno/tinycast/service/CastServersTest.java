/*
 * Tests the casting side: LocalMediaService.FileServer serves files by their absolute path with
 * HTTP ranges, MediaCaster picks a MIME type, SubtitleUtils lists subtitle files as JSON, and
 * ProxyService relays a playlist and its segments with saved headers. The get and body helpers
 * make raw HttpURLConnection requests so status, headers and bytes can be checked exactly. Each
 * server started here is stopped in a finally block so its port is freed for the next test.
 */
package com.belmeno.tinycast.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.tinycast.TestServer;
import com.belmeno.tinycast.functions.MediaCaster;
import com.belmeno.tinycast.functions.SubtitleUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastServersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The request is only sent on the first call that needs the response; a null range sends no
     * Range header.
     */
    static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    static byte[] body(HttpURLConnection connection) throws Exception {
        // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so those bodies are
        // read from the error stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int r;
        while ((r = in.read(buffer)) != -1) out.write(buffer, 0, r);
        return out.toByteArray();
    }

    @Test
    public void localFilesAreServedWhole_inRanges_andWithTheirType() throws Exception {
        File video = folder.newFile("clip.mp4");
        byte[] data = new byte[100];
        // Each byte equals its offset, so any returned slice shows exactly which range was sent.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(video.toPath(), data);
        // Port 0 lets the system pick a free port, read back with getListeningPort.
        LocalMediaService.FileServer server = new LocalMediaService.FileServer(0);
        server.start();
        try {
            // The file's absolute path is used as the URL path.
            String url = "http://127.0.0.1:" + server.getListeningPort() + video.getPath();
            HttpURLConnection whole = get(url, null);
            assertEquals(200, whole.getResponseCode());
            assertEquals("video/mp4", whole.getContentType());
            assertArrayEquals(data, body(whole));
            HttpURLConnection part = get(url, "bytes=10-19");
            assertEquals(206, part.getResponseCode());
            // Range ends are inclusive: 10-19 is ten bytes, out of a total of 100.
            assertEquals("bytes 10-19/100", part.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(data, 10, 20), body(part));
            // A suffix range takes the last five bytes, 95 to 99; the open range on the next line
            // runs from 90 to the end.
            assertArrayEquals(Arrays.copyOfRange(data, 95, 100), body(get(url, "bytes=-5")));
            assertArrayEquals(Arrays.copyOfRange(data, 90, 100), body(get(url, "bytes=90-")));
            // A start at 200, past the 100 bytes, cannot be satisfied and gives 416.
            assertEquals(416, get(url, "bytes=200-").getResponseCode());
            assertEquals(404, get(url + ".missing", null).getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void typesFollowTheHintOrTheExtension() {
        // The extension matches regardless of case, and the query is ignored.
        assertEquals("application/vnd.apple.mpegurl", MediaCaster.getMimeType("http://h/live/INDEX.M3U8?token=1", null));
        // The type hint decides when the URL has no extension.
        assertEquals("application/dash+xml", MediaCaster.getMimeType("http://h/manifest", "mpd"));
        assertEquals("text/vtt", MediaCaster.getMimeType("/sdcard/a.vtt", null));
        // Unknown types fall back to application/octet-stream.
        assertEquals("application/octet-stream", MediaCaster.getMimeType("http://h/stream", null));
    }

    @Test
    public void theSubtitleScanListsTheFoldersSrtAndVttFilesInOrder() throws Exception {
        folder.newFile("b.vtt");
        folder.newFile("a.SRT");
        folder.newFile("notes.txt");
        // A folder named like a subtitle and a .txt file are both left out.
        folder.newFolder("c.srt");
        JSONArray list = new JSONArray(SubtitleUtils.getSubtitleList(folder.getRoot().getPath()));
        assertEquals(2, list.length());
        // Entries come sorted by name, so a.SRT precedes b.vtt, and the extension test ignores
        // case.
        assertEquals("a.SRT", list.getJSONObject(0).getString("SubtitleName"));
        // Each entry's URL is served on port 3489 followed by the file's path.
        assertTrue(list.getJSONObject(1).getString("SubtitleUrl").endsWith(":3489" + folder.getRoot().getPath() + "/b.vtt"));
        // A missing folder gives an empty JSON array.
        assertEquals("[]", SubtitleUtils.getSubtitleList(folder.getRoot().getPath() + "/none"));
    }

    @Test
    public void theProxySendsTheSavedHeadersAndRelaysPlaylistEntries() throws Exception {
        try (TestServer origin = new TestServer()) {
            origin.serve("/tv/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\npart0.ts\n");
            origin.serve("/tv/part0.ts", 200, "video/mp2t", new byte[]{9, 8, 7});
            // relay is static: it returns a local URL for the origin and keeps the headers and
            // user agent to send upstream.
            String relay = ProxyService.relay(origin.url("/tv/index.m3u8"), "{\"Cookie\":\"s=1\",\"Referer\":\"http://page.example/\"}", "PageAgent/1.0");
            try {
                String playlist = new String(body(get(relay.replaceFirst("//[^:/]+:", "//127.0.0.1:"), null)));
                assertEquals("s=1", origin.requests.get("/tv/index.m3u8").getFirst("Cookie"));
                assertEquals("PageAgent/1.0", origin.requests.get("/tv/index.m3u8").getFirst("User-Agent"));
                // Index 2 is the playlist's segment line, rewritten to point at the relay on port
                // 3490.
                String part = playlist.split("\n")[2];
                assertTrue(part, part.contains(":3490/"));
                assertArrayEquals(new byte[]{9, 8, 7}, body(get(part.replaceFirst("//[^:/]+:", "//127.0.0.1:"), null)));
                // Segments fetched through the relay carry the saved Referer too.
                assertEquals("http://page.example/", origin.requests.get("/tv/part0.ts").getFirst("Referer"));
            } finally {
                // The relay is stopped through a fresh instance's onDestroy, since the test never
                // holds the running one.
                new ProxyService().onDestroy();
            }
        }
    }
}
