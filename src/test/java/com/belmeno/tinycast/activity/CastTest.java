/*
 * Robolectric tests take the app from finding a TV to casting to it. Each test writes a renderer
 * list into shared preferences, starts Main with a license and runs the main looper so discovery
 * finishes, and usually picks the device from the Cast dialog. The static
 * CastCommunicationService.connectedDevice is the handle every test uses to read what the TV
 * plays, so stopServers clears it after each test together with any LocalMediaService a test
 * built. Gallery tests register a fake MediaStore provider and build the Gallery activity from the
 * intent Main started.
 */
package com.belmeno.tinycast.activity;

import static com.belmeno.tinycast.activity.MainBrowserTest.playMenu;
import static com.belmeno.tinycast.activity.StartFlow.click;
import static com.belmeno.tinycast.activity.StartFlow.clickMenu;
import static com.belmeno.tinycast.activity.StartFlow.pageLoaded;
import static com.belmeno.tinycast.activity.StartFlow.startWithLicense;
import static com.belmeno.tinycast.activity.StartFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.TestServer;
import com.belmeno.tinycast.functions.StorageUtils;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.playertype.BackgroundPlayer;
import com.belmeno.tinycast.playertype.MainPlayer;
import com.belmeno.tinycast.service.CastCommunicationService;
import com.belmeno.tinycast.service.LocalMediaService;
import com.connectsdk.device.ConnectableDevice;
import com.google.android.material.tabs.TabLayout;

import appserver.AppServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app keeps lastDeviceID in the "DB" file and reads UseProxy from it, so tests both seed
     * and check values here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    /**
     * Only the gallery cast tests set this, which is why stopServers checks it for null.
     */
    private ServiceController<LocalMediaService> localMedia;

    @After
    public void stopServers() {
        if (localMedia != null) localMedia.destroy();
        // connectedDevice is static and outlives a test, so a device left here would break the
        // next test's assertNull and icon checks.
        CastCommunicationService.connectedDevice = null;
    }

    // Lists the renderer in the Connect SDK stand-in's setting, starts the app and lets discovery run.
    private Main startWithRenderer(String renderer) throws Exception {
        // The setting holds a JSON array, so passing "" stores "[]", an empty renderer list, which
        // the no-device test relies on.
        app.getSharedPreferences("ConnectSdkStandIn", 0).edit().putString("Renderers", "[" + renderer + "]").commit();
        Main main = startWithLicense("http://example.com/page");
        pageLoaded(main);
        // A fixed idle period lets the delayed discovery callbacks run before a test reads the
        // cast icon or opens the Cast dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return main;
    }

    /**
     * Opens the Cast menu, takes the first ListView in the newest dialog and taps row 0, so with
     * several renderers only the first is ever picked. The idle at the end runs the connection
     * callbacks, and for a device with a pin it leaves the pin dialog as the newest dialog.
     */
    private void pickTheDevice(Main main) {
        clickMenu(main, R.id.action_Cast);
        ListView devices = (ListView) StartFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        // getView builds a real row because performItemClick needs a view to pass to the listener.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the resource id the Cast menu icon was built from. Tests compare it with
     * ic_cast_white (found but not connected), ic_cast_connected_white (connected) and ic_cast_red
     * (no devices).
     */
    private static int castIcon(Main main) {
        return shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_Cast).getIcon()).getCreatedFromResId();
    }

    @Test
    public void aConnectedTvOpensTheSyncPageAndPlaysAWebUrl() throws Exception {
        // The sync server listens on 8089 and records the user agent the app syncs for each device
        // id. The finally block stops it because it is not closed with the try.
        AppServer appServer = new AppServer(8089, Paths.get("stubs/appserver/settings.json"));
        try (TestServer media = new TestServer()) {
            media.serve("/film.mp4", 200, "video/mp4", new byte[100]);
            Main main = startWithRenderer("{\"id\":\"tv1\",\"name\":\"Living room\",\"service\":\"DLNA\"}");
            assertEquals(R.drawable.ic_cast_white_24dp, castIcon(main));
            pickTheDevice(main);
            assertEquals(R.drawable.ic_cast_connected_white_24dp, castIcon(main));
            assertEquals("tv1", prefs.getString("lastDeviceID", ""));
            // getNextStartedService returns the first recorded start, so CastCommunicationService
            // must be the first service started once the device connects.
            assertEquals(CastCommunicationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // Polls until the sync server holds the TV user agent under this phone's device id,
            // which shows the sync page was opened for the TV.
            waitFor(() -> ConnectableDevice.TV_USER_AGENT.equals(appServer.syncedUserAgent(UiHelper.getDeviceId(app))));

            // Choice 2 is the cast entry: with no device the same index gives the cast error
            // toast.
            playMenu(main, media.url("/film.mp4"), 2);
            ConnectableDevice tv = CastCommunicationService.connectedDevice;
            waitFor(() -> tv.getPlayingMedia() != null);
            assertEquals(media.url("/film.mp4"), tv.getPlayingMedia().getUrl());
            assertEquals("video/mp4", tv.getPlayingMedia().getMimeType());
            // The media server's log shows the file was fetched with the TV user agent, not the
            // browser's.
            assertEquals(ConnectableDevice.TV_USER_AGENT, media.requests.get("/film.mp4").getFirst("User-Agent"));
        } finally {
            appServer.stop();
        }
    }

    @Test
    public void throughTheProxyTheTvGetsTheMediaWithThePagesHeaders() throws Exception {
        try (TestServer media = new TestServer()) {
            media.serve("/guarded.mp4", 200, "video/mp4", new byte[100]);
            Main main = startWithRenderer("{\"id\":\"tv2\",\"name\":\"Bedroom\",\"service\":\"Roku\"}");
            pickTheDevice(main);
            // UseProxy is turned on after connecting but before playing, so only the play request
            // goes through the proxy.
            prefs.edit().putBoolean("UseProxy", true).commit();
            media.serve("/guarded.vtt", "text/vtt", "WEBVTT\n");
            CookieManager.getInstance().setCookie(media.url("/guarded.vtt"), "session=7");
            // The GET for the subtitle is passed to the web view client as if the page loaded it,
            // so the app records the subtitle and the cookie set on its URL.
            shadowOf(MainBrowserTest.webView(main)).getWebViewClient().shouldInterceptRequest(MainBrowserTest.webView(main), MainBrowserTest.get(media.url("/guarded.vtt")));
            playMenu(main, media.url("/guarded.mp4"), 2);
            ConnectableDevice tv = CastCommunicationService.connectedDevice;
            waitFor(() -> tv.getPlayingMedia() != null);
            // Both the media and subtitle URLs point at port 3490 instead of the media server, so
            // the TV fetches through the proxy.
            assertTrue(tv.getPlayingMedia().getUrl().contains(":3490/"));
            String subtitle = tv.getPlayingMedia().getSubtitleInfo().getUrl();
            assertTrue(subtitle.contains(":3490/"));
            // The proxy returns the original body, and the server's log shows it forwarded the
            // page's cookie, its referer and the web view's user agent.
            assertEquals("WEBVTT\n", new String(new URL(subtitle).openStream().readAllBytes()));
            assertEquals("session=7", media.requests.get("/guarded.vtt").getFirst("Cookie"));
            assertEquals("http://example.com/page", media.requests.get("/guarded.mp4").getFirst("Referer"));
            assertEquals(MainBrowserTest.webView(main).getSettings().getUserAgentString(), media.requests.get("/guarded.mp4").getFirst("User-Agent"));
            new com.belmeno.tinycast.service.ProxyService().onDestroy();
        }
    }

    @Test
    public void aLocalVideoIsCastFromTheGalleryWithItsSubtitles() throws Exception {
        // External storage must be mounted and readable, or the file tab has no files to list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        File video = new File(root, "holiday.mp4");
        Files.write(video.toPath(), new byte[100]);
        // holiday.srt shares the video's base name and beach.srt does not, so the later assertion
        // shows the subtitle is picked by matching name.
        Files.write(new File(root, "holiday.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
        Files.write(new File(root, "beach.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nSea\n".getBytes());
        Main main = startWithRenderer("{\"id\":\"tv3\",\"name\":\"Kitchen\",\"service\":\"FireTV\"}");
        pickTheDevice(main);
        clickMenu(main, R.id.action_Gallery);
        Gallery gallery = Robolectric.buildActivity(Gallery.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((TabLayout) gallery.findViewById(R.id.galleryTabs)).getTabAt(2).select();
        // Tab 2 is the one that fills fileList.
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = gallery.findViewById(R.id.fileList);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Every row titled holiday.mp4 is tapped, so the order of the adapter doesn't matter.
            if (((app.list.adapter.content.FileItem) files.getAdapter().getItem(i)).getTitle().equals("holiday.mp4")) files.performItemClick(null, i, 0);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        // Robolectric only records the service start, so the test builds LocalMediaService from
        // that intent and runs onStartCommand itself. Option 2 of the item dialog was the cast
        // choice.
        localMedia = Robolectric.buildService(LocalMediaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ConnectableDevice tv = CastCommunicationService.connectedDevice;
        waitFor(() -> tv.getPlayingMedia() != null);
        // The local server appends the file's absolute path right after the port, so a video at
        // root/holiday.mp4 is served as ...:3489 followed by root/holiday.mp4.
        assertTrue(tv.getPlayingMedia().getUrl().endsWith(":3489" + video.getPath()));
        assertTrue(tv.getPlayingMedia().getSubtitleInfo().getUrl().endsWith(":3489" + root.getPath() + "/holiday.srt"));
        assertEquals("Kitchen", tv.getFriendlyName());
    }

    /**
     * With "[]" as the renderer list, discovery finds nothing, so both the cast choice and the
     * Cast button have to report it.
     */
    @Test
    public void withoutADeviceTheCastChoiceSaysSoAndTheCastButtonReportsNoDevice() throws Exception {
        try (TestServer media = new TestServer()) {
            media.serve("/film.mp4", 200, "video/mp4", new byte[10]);
            Main main = startWithRenderer("");
            assertEquals(R.drawable.ic_cast_red_24dp, castIcon(main));
            playMenu(main, media.url("/film.mp4"), 2);
            assertEquals(app.getString(R.string.mediaList_CastError), ShadowToast.getTextOfLatestToast());
            clickMenu(main, R.id.action_Cast);
            // With no devices, the Cast button opens a message dialog rather than the device list.
            assertEquals(app.getString(R.string.discovery_error_Message), ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
    }

    @Test
    public void aTvWithAPinConnectsOnlyWithTheRightCode() throws Exception {
        // A "pin" field makes the device ask for a code before it connects.
        Main main = startWithRenderer("{\"id\":\"tv4\",\"name\":\"Office\",\"service\":\"DLNA\",\"pin\":\"4321\"}");
        pickTheDevice(main);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) StartFlow.find(pin.getWindow().getDecorView(), v -> v instanceof EditText)).setText("1111");
        // pickTheDevice left the pin dialog as the newest dialog. The first EditText in it got a
        // wrong code, and this confirms it.
        click(pin, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong code leaves no device connected and sets the icon back to the unconnected one.
        assertNull(CastCommunicationService.connectedDevice);
        assertEquals(R.drawable.ic_cast_white_24dp, castIcon(main));

        // Retrying means opening the device list again, which asks for the pin again.
        pickTheDevice(main);
        pin = ShadowDialog.getLatestDialog();
        ((EditText) StartFlow.find(pin.getWindow().getDecorView(), v -> v instanceof EditText)).setText("4321");
        click(pin, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CastCommunicationService.connectedDevice.isConnected());
        assertEquals(R.drawable.ic_cast_connected_white_24dp, castIcon(main));
    }

    @Test
    public void theLastDeviceIsConnectedByItselfAndStoppingTheSessionDisconnectsIt() throws Exception {
        // lastDeviceID is seeded before start, so discovery connects to tv5 without pickTheDevice.
        prefs.edit().putString("lastDeviceID", "tv5").commit();
        Main main = startWithRenderer("{\"id\":\"tv5\",\"name\":\"Hall\",\"service\":\"Chromecast\"}");
        ConnectableDevice tv = CastCommunicationService.connectedDevice;
        assertTrue(tv.isConnected());
        assertEquals(R.drawable.ic_cast_connected_white_24dp, castIcon(main));
        // A new CastCommunicationService is created and destroyed, which clears the static device.
        // The idle lets the menu icon refresh.
        Robolectric.buildService(CastCommunicationService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CastCommunicationService.connectedDevice);
        assertEquals(R.drawable.ic_cast_white_24dp, castIcon(main));
    }

    // The phone's media store lists this video and one song.
    private static void listInTheMediaStore(final String video) {
        // Every query gets a one-row cursor with only the DATA column, whatever the projection,
        // selection or order. URIs containing "audio" get song.mp3 and all others the given video,
        // so each gallery tab sees exactly one entry.
        ContentProvider store = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
                cursor.addRow(new Object[]{uri.toString().contains("audio") ? "/sdcard/Music/song.mp3" : video});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        // Registering under MediaStore.AUTHORITY sends the app's resolver queries for media to
        // this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    @Test
    public void aListedVideosThumbnailIsSavedAndServedAsItsCastCover() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File video = new File(Environment.getExternalStorageDirectory(), "beta trip.mp4");
        Files.write(video.toPath(), new byte[100]);
        // The retriever gets a 4000 ms duration, a 320x240 size and one frame at 2 000 000 µs (2
        // s), so the gallery can make a thumbnail without real video data.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        listInTheMediaStore(video.getPath());
        Main main = startWithRenderer("{\"id\":\"tv6\",\"name\":\"Den\",\"service\":\"DLNA\"}");
        pickTheDevice(main);
        clickMenu(main, R.id.action_Gallery);
        Gallery gallery = Robolectric.buildActivity(Gallery.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The thumbnail is expected in the Cache subfolder, named by UiHelper.hash of the video
        // path plus ".jpg". A nonzero length shows the gallery saved it while loading, before any
        // tap.
        File thumbnail = new File(StorageUtils.getSubdirectory(StorageUtils.getStoragePath(app), "Cache"), UiHelper.hash(video.getPath()) + ".jpg");
        assertTrue(thumbnail.length() > 0);
        ((ListView) gallery.findViewById(R.id.videoList)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        // The video row and option 2 (cast) led to a LocalMediaService start, which the test runs
        // by hand as in the file tab test.
        localMedia = Robolectric.buildService(LocalMediaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ConnectableDevice tv = CastCommunicationService.connectedDevice;
        waitFor(() -> tv.getPlayingMedia() != null);
        // The cover URL sent to the TV must return exactly the bytes of the saved thumbnail.
        assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), new URL(tv.getPlayingMedia().getIcon()).openStream().readAllBytes());
    }

    // The tab's view is destroyed and made again while the fragment stays, as on a back-stack return.
    private static int rowsAfterTheViewIsRemade(Gallery gallery, int listId) {
        // galleryContent holds the current tab's fragment. Detaching and reattaching it with
        // commitNow runs synchronously, and the count then shows whether rows survive without a
        // new query.
        androidx.fragment.app.Fragment tab = gallery.getSupportFragmentManager().findFragmentById(R.id.galleryContent);
        gallery.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        gallery.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        return ((ListView) gallery.findViewById(listId)).getAdapter().getCount();
    }

    @Test
    public void theVideoAndAudioTabsPlayWhatTheMediaStoreLists() throws Exception {
        listInTheMediaStore("/sdcard/Movies/trip.mp4");
        // No Main and no device here: Gallery is built directly and plays on the phone.
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fake store returns one row, so 1 means the remade view kept it.
        assertEquals(1, rowsAfterTheViewIsRemade(gallery, R.id.videoList));
        ((ListView) gallery.findViewById(R.id.videoList)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Option 0 on a video plays it in MainPlayer.
        assertEquals(MainPlayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ((TabLayout) gallery.findViewById(R.id.galleryTabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 1 holds the audio list. Option 1 on its row starts a background play.
        assertEquals(1, rowsAfterTheViewIsRemade(gallery, R.id.audioList));
        ((ListView) gallery.findViewById(R.id.audioList)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // Services are taken in start order until BackgroundPlayer appears. Other starts are
        // skipped, and if none matches, background ends null and the next line fails the test.
        android.content.Intent background = shadowOf(app).getNextStartedService();
        while (background != null && !background.getComponent().getClassName().equals(BackgroundPlayer.class.getName())) background = shadowOf(app).getNextStartedService();
        // The MediaUrl extra is the path from the provider's audio row.
        assertEquals("/sdcard/Music/song.mp3", background.getStringExtra("MediaUrl"));
    }
}
