/*
 * Robolectric tests for the three players: MainPlayer opened through PlayerLauncher, and
 * PopupPlayer and BackgroundPlayer run as started services. Media comes from small files in the
 * app's files folder or from TestServer, which serves given bytes and records each request's
 * headers, so tests can check what the player sent. ExoPlayer loads on its own threads, so tests
 * poll with waitFor, while idleFor advances the main looper's fake clock to let playback time
 * pass. Services are built by hand from the intent the app started, because Robolectric records
 * started services without running them.
 */
package com.belmeno.tinycast.playertype;

import static com.belmeno.tinycast.activity.StartFlow.click;
import static com.belmeno.tinycast.activity.StartFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.TestServer;
import com.belmeno.tinycast.functions.PlayerLauncher;
import com.belmeno.tinycast.service.FileDownloadService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        // Storage reads as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // Opens MainPlayer as PlayerLauncher asks the host to.
    private MainPlayer play(String url, String headers) {
        // A bare Activity stands in for the caller; Robolectric only records the activity start
        // asked for here, so the next line builds MainPlayer from that recorded intent.
        PlayerLauncher.launch(Robolectric.setupActivity(android.app.Activity.class), "mainplayer", "true", "no1", "Clip", url, headers, "TinyCast-Test", null);
        return Robolectric.buildActivity(MainPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static SimpleExoPlayer player(MainPlayer screen) {
        return ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
    }

    static int icon(ImageButton button) {
        // The id of the resource the button's drawable was made from, so tests compare icons by
        // R.drawable id.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static boolean playing(SimpleExoPlayer player) {
        // READY alone is not enough, since a paused player is READY too; playWhenReady must also
        // hold.
        return player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }

    @Test
    public void aLocalFileAndAServedUrlPlayAndTheButtonsSeekAndPause() throws Exception {
        File file = new File(app.getFilesDir(), "clip.mp4");
        // The file holds fifty zero bytes; the test only needs the player to reach READY with play
        // on.
        Files.write(file.toPath(), new byte[50]);
        MainPlayer local = play(file.getPath(), null);
        waitFor(() -> playing(player(local)));
        assertEquals(R.drawable.ic_pause_circle_outline_white_48dp, icon(local.findViewById(R.id.playButton)));
        assertEquals(View.GONE, local.findViewById(R.id.progressBar).getVisibility());

        try (TestServer server = new TestServer()) {
            server.serve("/video.mp4", 200, "video/mp4", new byte[100]);
            // Headers go as a JSON object of name to value; the user agent comes from the launch
            // argument in play.
            MainPlayer web = play(server.url("/video.mp4"), "{\"Cookie\":\"id=5\",\"Range\":\"bytes=9-\"}");
            waitFor(() -> playing(player(web)));
            assertEquals("id=5", server.requests.get("/video.mp4").getFirst("Cookie"));
            assertEquals("TinyCast-Test", server.requests.get("/video.mp4").getFirst("User-Agent"));
            // Cookie and User-Agent must reach the server, but the saved Range value must not be
            // sent as given.
            assertFalse("bytes=9-".equals(server.requests.get("/video.mp4").getFirst("Range")));

            // Three seconds of fake clock give at least 2000 ms of position, leaving slack for
            // start-up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            long position = player(web).getCurrentPosition();
            assertTrue(position >= 2000);
            // Replay seeks back 30 s, as the next test shows; from about 3 s it stops at the
            // start, so the position is under 1000 ms.
            web.findViewById(R.id.replayButton).performClick();
            assertTrue(player(web).getCurrentPosition() < 1000);
            // The play button toggles: pressed while playing, it pauses.
            web.findViewById(R.id.playButton).performClick();
            assertFalse(player(web).getPlayWhenReady());
        }
    }

    @Test
    public void aRealClipShowsItsLengthMovesBy30SecondsAndEnds() throws Exception {
        File clip = new File(app.getFilesDir(), "minute.mp4");
        // Needs ffmpeg on the PATH; it makes a 60 s black 16x16 video at one frame a second, with
        // faststart putting the index at the front so the player can start reading from the
        // beginning over HTTP.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=black:s=16x16:r=1:d=60", "-c:v", "mpeg4", "-movflags", "+faststart", clip.getPath()).inheritIO().start().waitFor());
        try (TestServer server = new TestServer()) {
            server.serve("/minute.mp4", 200, "video/mp4", Files.readAllBytes(clip.toPath()));
            MainPlayer screen = play(server.url("/minute.mp4"), "{\"Cookie\":\"id=6\"}");
            waitFor(() -> playing(player(screen)));
            // The length was measured with the player's own headers and user agent.
            assertEquals("id=6", server.requests.get("/minute.mp4").getFirst("Cookie"));
            assertEquals("TinyCast-Test", server.requests.get("/minute.mp4").getFirst("User-Agent"));
            // Twenty fake seconds pass; waitFor then lets the mm:ss position label catch up to
            // 00:20.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            TextView position = screen.findViewById(R.id.mediaPosition);
            waitFor(() -> position.getText().toString().equals("00:20"));
            // The 60 s clip shows as 01:00.
            assertEquals("01:00", ((TextView) screen.findViewById(R.id.mediaDuration)).getText().toString());
            // Forward adds 30 s: 20 + 30 = 50.
            screen.findViewById(R.id.forwardButton).performClick();
            assertEquals(50, player(screen).getCurrentPosition() / 1000);
            waitFor(() -> position.getText().toString().equals("00:50"));
            // Replay takes 30 s back: 50 - 30 = 20.
            screen.findViewById(R.id.replayButton).performClick();
            assertEquals(20, player(screen).getCurrentPosition() / 1000);
            // Forty more seconds reach the 60 s end, after which the button shows the play icon
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            assertEquals(Player.STATE_ENDED, player(screen).getPlaybackState());
            assertEquals(R.drawable.ic_play_circle_outline_white_48dp, icon(screen.findViewById(R.id.playButton)));
        }
    }

    @Test
    public void theScreenModeCyclesOnceReadyAndMuteRestoresTheVolume() throws Exception {
        File file = new File(app.getFilesDir(), "modes.mp4");
        Files.write(file.toPath(), new byte[50]);
        MainPlayer screen = play(file.getPath(), null);
        waitFor(() -> playing(player(screen)));
        // Menu handlers are called directly with a null view; the first step of the mode cycle
        // gives resize mode 1 and the Scale toast.
        screen.menuScreenMode(null);
        assertEquals(app.getString(R.string.screenmode_Scale), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((PlayerView) screen.findViewById(R.id.playerView)).getResizeMode());
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The volume before muting, compared after the second press.
        int volume = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        screen.menuMute(null);
        // Mute drops the music stream to 0; pressing it again restores the saved volume.
        assertEquals(0, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        screen.menuMute(null);
        assertEquals(volume, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theFirstTwoErrorsRetryAndTheThirdIsShown() throws Exception {
        try (TestServer server = new TestServer()) {
            // Nothing is served at this path, so every load fails.
            MainPlayer screen = play(server.url("/gone.mp4"), null);
            waitFor(() -> app.getString(R.string.player_Error).equals(ShadowToast.getTextOfLatestToast()));
            // Three requests: the first load and two retries, with the error toast shown only
            // after the last.
            assertEquals(3, server.paths.size());
        }
    }

    @Test
    public void aCallPausesPlaybackAndItResumesAfterwards() throws Exception {
        File file = new File(app.getFilesDir(), "call.mp4");
        Files.write(file.toPath(), new byte[50]);
        MainPlayer screen = play(file.getPath(), null);
        waitFor(() -> playing(player(screen)));
        // The broadcast stands in for the phone; the player's receiver pauses on RINGING and shows
        // the Paused toast.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player(screen).getPlayWhenReady());
        assertEquals(app.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());
        // IDLE after the call turns play back on.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player(screen).getPlayWhenReady());
    }

    @Test
    public void recordingHandsPlaybackToTheDownloadedFile() throws Exception {
        // Recording is tested with both storage permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (TestServer server = new TestServer()) {
            server.serve("/show.mp4", 200, "video/mp4", new byte[200000]);
            MainPlayer screen = play(server.url("/show.mp4"), null);
            waitFor(() -> playing(player(screen)));
            // Requests made so far, so the final check sees exactly the one extra request of the
            // download.
            int requests = server.paths.size();
            ImageButton record = screen.findViewById(R.id.menuRecordMode);
            screen.menuRecordMode(record);
            // Recording starts only after the confirm dialog's positive button; the icon turns red
            // while it runs.
            click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(R.drawable.ic_fiber_dvr_red_24dp, icon(record));
            // The download service is started after a delay, so 600 ms of fake clock must pass
            // before it shows as started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Intent job = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloadService.class.getName(), job.getComponent().getClassName());
            // Robolectric records the start without running the service, so it is created and
            // given its command here.
            Robolectric.buildService(FileDownloadService.class, job).create().startCommand(0, 1);
            // The black icon marks the end of the recording; playback then resumes from the
            // downloaded file, which is why only one more request reached the server.
            waitFor(() -> icon(record) == R.drawable.ic_fiber_dvr_black_24dp);
            waitFor(() -> playing(player(screen)));
            assertEquals(requests + 1, server.paths.size());
        }
    }

    @Test
    public void popupTakesOverFromThePlayerWhenDrawingOverAppsIsAllowed() throws Exception {
        File file = new File(app.getFilesDir(), "pop.mp4");
        Files.write(file.toPath(), new byte[50]);
        MainPlayer screen = play(file.getPath(), null);
        // Without overlay permission the popup request shows a dialog and the player stays open.
        screen.menuPopup(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        waitFor(() -> playing(player(screen)));

        // With drawing over apps allowed, the player hands over: it finishes and saves the media
        // URL for the popup under PopupPlayer_MediaUrl.
        ShadowSettings.setCanDrawOverlays(true);
        screen.menuPopup(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen.isFinishing());
        assertEquals(file.getPath(), app.getSharedPreferences("DB", 0).getString("PopupPlayer_MediaUrl", ""));
        // The popup service is built from the start that the player requested.
        PopupPlayer popup = Robolectric.buildService(PopupPlayer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        waitFor(() -> playing(popup.player));
        // A parent means the popup view was added to a window.
        assertNotNull(popup.popup.getParent());
        // Close makes the service stop itself.
        popup.popup.findViewById(R.id.popupCloseButton).performClick();
        assertTrue(shadowOf(popup).isStoppedBySelf());
    }

    @Test
    public void theBackgroundPlayerPlaysWithANotificationThatStopsIt() throws Exception {
        File file = new File(app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), new byte[50]);
        // Launched from the application context with no headers or user agent; this player is a
        // service, so the next started service is the one to build.
        PlayerLauncher.launch(app, "backgroundplayer", "false", "no2", "Song", file.getPath(), null, null, null);
        Intent start = shadowOf(app).getNextStartedService();
        BackgroundPlayer background = Robolectric.buildService(BackgroundPlayer.class, start).create().startCommand(0, 1).get();
        waitFor(() -> playing(background.player));
        Notification notification = shadowOf(background).getLastForegroundNotification();
        assertEquals("Song", shadowOf(notification).getContentText());
        // Robolectric does not fire pending intents, so the stop action's saved intent is
        // delivered by hand, with start id 2 following the first command's 1.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        background.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(background).isStoppedBySelf());
    }

    @Test
    public void theSleepTimerClosesThePlayerWhenItRunsOut() throws Exception {
        File file = new File(app.getFilesDir(), "night.mp4");
        Files.write(file.toPath(), new byte[50]);
        MainPlayer screen = play(file.getPath(), null);
        screen.menuSleepMode(null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // The option at list position 1 has not run out after 14 minutes but has after 16.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(screen.isFinishing());
        // Closing the player also stops BackgroundPlayer.
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
