/*
 * Tests the Downloads screen opened from Main's record button. The screen lists files under the
 * app's Downloads folder, and each row's dialog offers play (0), share (1), delete (2) and export
 * (3) by index. Before each test, storage is made present and readable and the Downloads path is
 * computed. recording() builds real HLS recordings with ffmpeg, so these tests need ffmpeg on the
 * path. The status bar test fakes a running FileDownloadService through ActivityManager and static
 * fields, then drives the broadcast and the stop button.
 */
package com.belmeno.tinycast.activity;

import static com.belmeno.tinycast.activity.StartFlow.startWithLicense;
import static com.belmeno.tinycast.activity.StartFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.StorageUtils;
import com.belmeno.tinycast.playertype.MainPlayer;
import com.belmeno.tinycast.service.FileDownloadService;
import com.belmeno.tinycast.service.HLSRecordService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set again before every test from StorageUtils, so it follows the app's storage path.
     */
    private File downloads;

    @Before
    public void storageIsThereAndAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = new File(StorageUtils.getStoragePath(app), "Downloads");
    }

    // A recording as HLSRecordService leaves it: two segments that the machine's ffmpeg makes.
    // Unplayable ones carry audio that MP4 can't hold: the remux makes export.mp4, then fails.
    private File recording(String folder, boolean playable) throws Exception {
        // Each recording sits in its own folder under Downloads. Export and delete work on that
        // folder.
        File dir = new File(downloads, folder);
        dir.mkdirs();
        for (int i = 0; i < 2; i++) {
            File segment = new File(dir, "media_" + i + ".ts");
            // Playable segments are a 1 s, 32x32, 5 fps test pattern in mpeg2video. Unplayable
            // ones are 1 s of stereo sine in s302m, which ffmpeg only writes with "-strict -2".
            ProcessBuilder ffmpeg = playable
                    ? new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=32x32:rate=5", "-c:v", "mpeg2video", "-f", "mpegts", segment.getPath())
                    : new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", "-ac", "2", "-c:a", "s302m", "-strict", "-2", "-f", "mpegts", segment.getPath());
            // A nonzero ffmpeg exit fails the test here, before any screen is opened.
            assertEquals(0, ffmpeg.redirectErrorStream(true).start().waitFor());
        }
        File playlist = new File(dir, "playlist.m3u8");
        // Both segments are listed at 1 s each, and ENDLIST marks the recording as finished.
        Files.write(playlist.toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nmedia_0.ts\n#EXTINF:1.0,\nmedia_1.ts\n#EXT-X-ENDLIST\n".getBytes());
        return playlist;
    }

    private Downloads openFromMain() throws Exception {
        Main main = startWithLicense("http://example.com/");
        // The record button starts Downloads. The screen is built from that intent, and the idle
        // lets its list load.
        main.findViewById(R.id.nav_Record).performClick();
        Downloads screen = Robolectric.buildActivity(Downloads.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Taps every row whose entry in screen.items has the title, so items must match the list's row
     * order. Then picks the option index in the newest AlertDialog and idles.
     */
    private static void choose(Downloads screen, String title, int option) {
        ListView list = screen.findViewById(R.id.downloadList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (screen.items.get(i).getTitle().equals(title)) list.performItemClick(null, i, 0);
        }
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsArePlayedSharedExportedAndDeleted() throws Exception {
        File playlist = recording("rec1", true);
        File clip = new File(downloads, "dl1/clip.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[100]);
        Downloads screen = openFromMain();
        // Two entries, clip.mp4 and playlist.m3u8: the .ts segments are not listed on their own.
        assertEquals(2, screen.items.size());

        choose(screen, "clip.mp4", 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getPath(), play.getStringExtra("MediaUrl"));

        choose(screen, "clip.mp4", 1);
        // Sharing a file first sends its path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getPath()));
        choose(screen, "playlist.m3u8", 1);
        // Sharing a playlist fails with the share_Error toast.
        assertEquals(screen.getString(R.string.share_Error), ShadowToast.getTextOfLatestToast());

        choose(screen, "playlist.m3u8", 3);
        // Export runs in the background, so the test polls until export.mp4 stands in for the
        // playlist as one of the two entries.
        waitFor(() -> screen.items.size() == 2 && (screen.items.get(0).getTitle().equals("export.mp4") || screen.items.get(1).getTitle().equals("export.mp4")));
        assertTrue(new File(playlist.getParent(), "export.mp4").length() > 0);
        // A successful export removes the playlist and its segments, leaving export.mp4.
        assertFalse(playlist.exists() || new File(playlist.getParent(), "media_0.ts").exists());

        choose(screen, "clip.mp4", 2);
        // Delete removes the whole dl1 folder, not just the file.
        assertFalse(clip.getParentFile().exists());
        assertEquals(1, screen.items.size());
    }

    @Test
    public void anExportThatFailsSaysSoAndKeepsTheRecording() throws Exception {
        File playlist = recording("bad", false);
        Downloads screen = openFromMain();
        choose(screen, "playlist.m3u8", 3);
        // The failure toast's text is "Error". The playlist stays, and the export.mp4 the remux
        // made is removed.
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(playlist.exists());
        assertFalse(new File(playlist.getParent(), "export.mp4").exists());
    }

    @Test
    public void theStatusBarShowsARunningJobAndItsButtonStopsIt() throws Exception {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FileDownloadService.class);
        // ActivityManager now lists FileDownloadService as running, and the static name and
        // description are what the status bar shows.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        FileDownloadService.mediaName = "Clip";
        FileDownloadService.description = "40 %";
        Downloads screen = openFromMain();
        View bar = screen.findViewById(R.id.DownloadStatusRelativeLayout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("40 %", ((TextView) screen.findViewById(R.id.Description)).getText().toString());

        // A broadcast on the package name plus ".receiver.downloadStatus" carries Status,
        // MediaName and Description. The description updates the bar once the looper runs.
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.downloadStatus").putExtra("Status", "recording").putExtra("MediaName", "Clip").putExtra("Description", "60 %"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60 %", ((TextView) screen.findViewById(R.id.Description)).getText().toString());

        screen.findViewById(R.id.playButton).performClick();
        // The stop button stops FileDownloadService and then HLSRecordService, in that order, and
        // hides the bar.
        assertEquals(FileDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(HLSRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, bar.getVisibility());
    }
}
