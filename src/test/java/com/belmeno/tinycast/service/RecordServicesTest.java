/*
 * Runs the download and HLS recording services under Robolectric against a local TestServer, and
 * checks what they save, fetch and report. Each test starts a job through PlayerLauncher, takes
 * the started intent from the shadow application, attaches a ResultReceiver, and builds the
 * service by hand. The service's result codes go into reports and its downloadStatus broadcasts go
 * into statuses. Tests then poll these lists with waitFor, and a report of plain "0" marks the end
 * of a job. External storage is set to mounted before every test, and only the last job test
 * unmounts it.
 */
package com.belmeno.tinycast.service;

import static com.belmeno.tinycast.activity.StartFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.belmeno.tinycast.TestServer;
import com.belmeno.tinycast.functions.PlayerLauncher;
import com.belmeno.tinycast.functions.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is a result code, then a space and the PlaylistFile value when the bundle has
     * one, e.g. "99 /path/movie.mp4", or just "0" when it has none; copy-on-write lists let
     * waitFor read them while results are still being added.
     */
    final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Status and Description of each broadcast joined by one space, so a status with an empty
     * Description is stored as "stopped " with a trailing space.
     */
    final List<String> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void storageIsMounted() {
        // Runs before each test, so the unmounted state set in the last job test does not carry
        // into other tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Each call registers one more broadcast receiver on the application, so in a test that
     * launches twice every later broadcast is added to statuses once per receiver.
     */
    private ResultReceiver receiver() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("Status") + " " + intent.getStringExtra("Description"));
            }
        }, new IntentFilter(app.getPackageName() + ".receiver.downloadStatus"));
        return new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                // The bundle is read without a null check, so every result the service sends must
                // carry a bundle, even one without PlaylistFile.
                reports.add(code + (data.getString("PlaylistFile") == null ? "" : " " + data.getString("PlaylistFile")));
            }
        };
    }

    // Starts the service that PlayerLauncher's "downloadservice" asks for, as the host would.
    private Service launch(String url, String headers) {
        PlayerLauncher.launch(app, "downloadservice", "true", "no1", "Clip", url, headers, "TinyCast-Test", null);
        // Under Robolectric the start is only recorded, not run, so the intent is taken from the
        // shadow application and the service is built from it below.
        Intent intent = shadowOf(app).getNextStartedService();
        // The receiver must be in the intent before startCommand, because the service reads its
        // extras there.
        intent.putExtra("RecordReceiver", receiver());
        // The class is chosen from the component PlayerLauncher picked: a name ending in
        // HLSRecordService gives that service, and any other name is built as FileDownloadService.
        Class<? extends Service> type = intent.getComponent().getClassName().endsWith("HLSRecordService") ? HLSRecordService.class : FileDownloadService.class;
        // The running instance is returned so a test can call onDestroy on it directly.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private void waitUntilDone() throws InterruptedException {
        // A job counts as done only on a bare "0"; reports that carry a path have other codes,
        // such as 99 and 100.
        waitFor(() -> reports.contains("0"));
    }

    @Test
    public void aFileIsDownloadedWithTheHeadersAndReportedToThePlayer() throws Exception {
        try (TestServer server = new TestServer()) {
            byte[] movie = new byte[300000];
            // Only the last byte is non-zero, so a download that drops or zeroes its tail fails
            // the byte comparison below.
            movie[299999] = 7;
            server.serve("/files/movie.mp4", 200, "video/mp4", movie);
            launch(server.url("/files/movie.mp4"), "{\"Cookie\":\"session=1\",\"Referer\":\"http://example.com/\"}");
            waitUntilDone();
            // substring(3) strips a two-digit code and its space, e.g. "99 /x/movie.mp4" gives
            // "/x/movie.mp4"; the next assertions confirm that the first report is the 99 one.
            File file = new File(reports.get(0).substring(3));
            assertEquals("movie.mp4", file.getName());
            assertArrayEquals(movie, Files.readAllBytes(file.toPath()));
            assertEquals("99 " + file, reports.get(0));
            assertEquals("100 " + file, reports.get(1));
            assertEquals("session=1", server.requests.get("/files/movie.mp4").getFirst("Cookie"));
            assertEquals("TinyCast-Test", server.requests.get("/files/movie.mp4").getFirst("User-Agent"));
            assertEquals("stopped ", statuses.get(statuses.size() - 1));
            // The default "x" tells a missing key apart from the empty string that a finished
            // plain download is expected to leave.
            assertEquals("", app.getSharedPreferences("DB", 0).getString("RecordMediaNo", "x"));

            // A later download that carries no receiver reports to none.
            reports.clear();
            statuses.clear();
            // Launched with null headers and user agent, and its intent gets no RecordReceiver
            // extra, so the end is detected from the broadcast because no report can arrive.
            PlayerLauncher.launch(app, "downloadservice", "true", "no2", "Again", server.url("/files/movie.mp4"), null, null, null);
            Robolectric.buildService(FileDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            waitFor(() -> statuses.contains("stopped "));
            assertTrue(reports.isEmpty());
        }
    }

    @Test
    public void anHlsStreamIsRecordedFromItsBestVariantUntilThePlaylistEnds() throws Exception {
        try (TestServer server = new TestServer()) {
            // The low variant is listed first with 500000 and the high one second with 900000; the
            // last assertion checks that low.m3u8 was never requested.
            server.serve("/live/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nhigh.m3u8\n");
            String head = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n";
            // The first media playlist has no ENDLIST, so recording goes on polling it; s2.ts is
            // served in advance for the later playlist.
            server.serve("/live/high.m3u8", "application/vnd.apple.mpegurl", head + "#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n");
            // The first byte of each segment is its index, so a saved segment file shows which
            // segment it came from.
            for (int i = 0; i < 3; i++) server.serve("/live/s" + i + ".ts", 200, "video/mp2t", new byte[]{(byte) i, 1, 2});
            launch(server.url("/live/master.m3u8"), null);
            // Waits for a first report with the playlist path and then "100 " with the same path,
            // both sent while recording is still running.
            waitFor(() -> reports.size() >= 2);
            File playlist = new File(reports.get(0).substring(3));
            assertEquals("100 " + playlist, reports.get(1));
            // While recording runs, the DB preferences hold the job's number and the local
            // playlist path.
            assertEquals("no1", app.getSharedPreferences("DB", 0).getString("RecordMediaNo", ""));
            assertEquals(playlist.getPath(), app.getSharedPreferences("DB", 0).getString("RecordMediaUrl", ""));
            // The new playlist repeats s1 and adds s2 with ENDLIST; the saved playlist must list
            // media_0 to media_2 once each, so the repeated s1 is not stored twice.
            server.serve("/live/high.m3u8", "application/vnd.apple.mpegurl", head + "#EXTINF:1.0,\ns1.ts\n#EXTINF:1.0,\ns2.ts\n#EXT-X-ENDLIST\n");
            waitUntilDone();
            String saved = new String(Files.readAllBytes(playlist.toPath()));
            assertTrue(saved, saved.contains("media_0.ts\n#EXTINF:1.0,\nmedia_1.ts\n#EXTINF:1.0,\nmedia_2.ts\n#EXT-X-ENDLIST"));
            // media_2.ts holds {2,1,2}, the bytes of s2.ts, so segments are numbered in playlist
            // order.
            assertArrayEquals(new byte[]{2, 1, 2}, Files.readAllBytes(new File(playlist.getParent(), "media_2.ts").toPath()));
            assertNull(server.requests.get("/live/low.m3u8"));
        }
    }

    @Test
    public void stoppingTheServiceEndsTheRecording() throws Exception {
        try (TestServer server = new TestServer()) {
            // The playlist never ends, so only stopping the service can end this job.
            server.serve("/tv.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\na.ts\n");
            server.serve("/a.ts", 200, "video/mp2t", new byte[10]);
            Service service = launch(server.url("/tv.m3u8"), null);
            waitFor(() -> reports.size() >= 1);
            // onDestroy is called directly, not through the service controller, and must still
            // lead to a "0" report and a final "stopped " status.
            service.onDestroy();
            waitUntilDone();
            assertEquals("stopped ", statuses.get(statuses.size() - 1));
        }
    }

    @Test
    public void withoutStorageOrWithAMissingFileTheJobEndsWithAnError() throws Exception {
        try (TestServer server = new TestServer()) {
            // /missing.mp4 was never given to the server, so the job is expected to end with a
            // "recording error" status and a "0" report.
            launch(server.url("/missing.mp4"), null);
            waitUntilDone();
            assertTrue(statuses.contains("recording error"));
            // Only reports is cleared, so statuses still holds the first job's broadcasts.
            reports.clear();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            // Once storage is unmounted, the storage path is the text "error", which the next job
            // meets.
            assertEquals("error", StorageUtils.getStoragePath(app));
            launch(server.url("/movie.mp4"), null);
            waitUntilDone();
            // Only "0" is reported, with no 99 or 100 path report, so the job ends before any file
            // is made.
            assertEquals("[0]", reports.toString());
        }
    }

    @Test
    public void theVariantWithTheHighestBandwidthIsChosen() {
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720\nhd/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=300000\nhttp://cdn.example/sd.m3u8\n";
        assertEquals("http://h.example/tv/hd/index.m3u8", HLSRecordService.chooseVariant("http://h.example/tv/master.m3u8", master));
        // A media playlist with no STREAM-INF line gives null.
        assertNull(HLSRecordService.chooseVariant("http://h.example/tv/index.m3u8", "#EXTM3U\n#EXTINF:4,\na.ts\n"));
    }
}
