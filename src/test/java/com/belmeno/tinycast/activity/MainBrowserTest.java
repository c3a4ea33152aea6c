/*
 * Robolectric tests that drive the Main browser activity through its real views, options menu and
 * WebView client callbacks, then check what the WebView was asked to load, what landed in the "DB"
 * shared preferences, and which activities, services and dialogs were started. Each test gets a
 * running Main from StartFlow.startWithLicense at a chosen URL. Work the app does off the main
 * thread, such as suggestion fetches, media probes, ad-list loading and history saves, is awaited
 * with StartFlow.waitFor polling. Local TestServer instances answer the network requests the app
 * makes. The static helpers webView, loaded and get are also used by StartAndSettingsTest.
 */
package com.belmeno.tinycast.activity;

import static com.belmeno.tinycast.activity.StartFlow.click;
import static com.belmeno.tinycast.activity.StartFlow.clickMenu;
import static com.belmeno.tinycast.activity.StartFlow.pageLoaded;
import static com.belmeno.tinycast.activity.StartFlow.startWithLicense;
import static com.belmeno.tinycast.activity.StartFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.TestServer;
import com.belmeno.tinycast.functions.CustomWebView;
import com.belmeno.tinycast.playertype.MainPlayer;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainBrowserTest {
    /**
     * The same application and "DB" preferences file the activity code writes to, so the tests can
     * read back what it saved or seed values before a start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);

    // A stored JSON text with its slashes unescaped.
    private String stored(String key) {
        return prefs.getString(key, "").replace("\\/", "/");
    }

    /**
     * Static so other test classes can reach the browser view of a Main they started.
     */
    static WebView webView(Main main) {
        return main.findViewById(R.id.webBrowser);
    }

    static String loaded(Main main) {
        // Reads the last URL handed to loadUrl as recorded by Robolectric's shadow, not what a
        // page actually rendered. It is null before any load.
        return shadowOf(webView(main)).getLastLoadedUrl();
    }

    static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", "http://example.com/page"); }
        };
    }

    /**
     * Sets the text first and then sends only an ENTER key-down, which is the event the address
     * field's key handling acts on.
     */
    static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void addressBarLoadsUrlsAndSearchesAndClosesFirstOnBack() throws Exception {
        Main main = startWithLicense("http://example.com/");
        // The address bar layout starts hidden and is shown by tapping the page title.
        View addressLayout = main.findViewById(R.id.webAdressLayout);
        EditText field = main.findViewById(R.id.webAdress);
        main.findViewById(R.id.webTitle).performClick();
        assertEquals(View.VISIBLE, addressLayout.getVisibility());
        enter(field, "example.org/news");
        assertEquals("http://example.org/news", loaded(main));
        assertEquals(View.GONE, addressLayout.getVisibility());

        main.findViewById(R.id.webTitle).performClick();
        // Input containing spaces is treated as a search, with each space encoded as "+" in the
        // query.
        enter(field, "cats and dogs");
        assertEquals("https://www.google.com/search?q=cats+and+dogs", loaded(main));

        main.findViewById(R.id.webTitle).performClick();
        // The close button works in two steps: the first click only clears the text, and the
        // second click hides the bar, so the order of these assertions matters.
        main.findViewById(R.id.closeButton).performClick();
        assertEquals("", field.getText().toString());
        main.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, addressLayout.getVisibility());

        main.findViewById(R.id.webTitle).performClick();
        // While the address bar is open, Back is consumed (true is returned) and closes the bar
        // instead of navigating.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, addressLayout.getVisibility());

        // Two entries are pushed into the shadow's history so that Back and Forward have somewhere
        // to go; the current entry is "two".
        shadowOf(webView(main)).pushEntryToHistory("http://example.org/one");
        shadowOf(webView(main)).pushEntryToHistory("http://example.org/two");
        main.findViewById(R.id.nav_Back).performClick();
        assertEquals("http://example.org/one", webView(main).getUrl());
        main.findViewById(R.id.nav_Forward).performClick();
        assertEquals("http://example.org/two", webView(main).getUrl());
        // With the bar closed, the Back key goes back in the WebView history and is still reported
        // as handled.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://example.org/one", webView(main).getUrl());

        // A file page's script reaches no other file or origin, and only passive mixed content loads.
        WebSettings settings = webView(main).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        // The browser view takes touches whichever constructor made it.
        new CustomWebView(main, null, 0).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void suggestionsAreListedAndCanBeLoadedOrCopied() throws Exception {
        // The server is closed by try-with-resources, and the finally block clears the proxy
        // settings so that later tests in the same JVM do not route HTTP through a closed port.
        try (TestServer suggestions = new TestServer()) {
            suggestions.serve("/complete/search", "text/xml", "<toplevel><CompleteSuggestion><suggestion data=\"cat videos\"/></CompleteSuggestion><CompleteSuggestion><suggestion data=\"cat toys\"/></CompleteSuggestion></toplevel>");
            // The JVM-wide HTTP proxy makes the app's suggestion request reach the local server,
            // which the assertion on its recorded "/complete/search" request confirms.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(suggestions.port()));
            Main main = startWithLicense("http://example.com/");
            main.findViewById(R.id.webTitle).performClick();
            EditText field = main.findViewById(R.id.webAdress);
            field.setText("cat");
            // Advancing the main looper clock by 600 ms lets any delayed lookup that typing posted
            // on it run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            final ListView list = main.findViewById(R.id.searchSuggestion);
            // The served XML has two CompleteSuggestion entries, so the list must become visible
            // and hold exactly two rows.
            waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
            assertTrue(suggestions.requests.get("/complete/search") != null);

            // Row order follows the XML, so row 1 is "cat toys".
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("cat toys", ((TextView) row.findViewById(R.id.SuggestedWord)).getText().toString());
            // The row's button copies the suggestion into the address field without loading
            // anything.
            row.findViewById(R.id.SuggestedButton).performClick();
            assertEquals("cat toys", field.getText().toString());

            // Clicking row 0 submits "cat videos" as a search, which becomes a google.com query
            // with "+" for the space.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals("https://www.google.com/search?q=cat+videos", loaded(main));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void mediaRequestsAreFoundAndPlayedFromTheList() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/video.mp4", 200, "video/mp4", new byte[1000]);
            // The master playlist declares one subtitle rendition and two variant streams, at
            // 640x360 and 1280x720, whose playlists are served below.
            server.serve("/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",URI=\"subs/en.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh/index.m3u8\n");
            server.serve("/low/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\na.ts\n#EXT-X-ENDLIST\n");
            server.serve("/high/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\na.ts\n#EXT-X-ENDLIST\n");
            server.serve("/probe", "video/webm", "webm");
            // A 302 response whose Location points at /moved.mp4, served next, so the redirect can
            // be followed to real media.
            server.serve("/redirect", 302, "text/plain", new byte[0], "Location", "/moved.mp4");
            server.serve("/moved.mp4", 200, "video/mp4", new byte[10]);
            server.serve("/page.html", "text/html", "<html></html>");
            Main main = startWithLicense("http://example.com/page");
            pageLoaded(main);
            WebViewClient client = shadowOf(webView(main)).getWebViewClient();
            final TextView count = main.findViewById(R.id.mediaListTextView);
            // Each path is requested in turn, and found holds the expected media count shown
            // afterwards. "" means the count is not expected to change, so there is nothing to
            // wait for. Traced: missing.mp4, page.html and style.css add nothing; video.mp4 makes
            // 1; the master playlist raises it by three to 4; the webm probe makes 5; the redirect
            // makes 6.
            String[] paths = {"/media/missing.mp4", "/page.html", "/style.css", "/video.mp4", "/master.m3u8", "/probe", "/redirect"};
            String[] found = {"", "", "", "1", "4", "5", "6"};
            for (int i = 0; i < paths.length; i++) {
                // The interceptor returns null for every request, so the WebView still loads each
                // resource itself while media detection happens in the background.
                assertNull(client.shouldInterceptRequest(webView(main), get(server.url(paths[i]))));
                final String expected = found[i];
                // Counts are reached asynchronously, so the test polls the badge text rather than
                // checking it at once.
                if (!expected.equals("")) waitFor(() -> expected.equals(count.getText().toString()));
                // For the first path the test waits until the server has actually seen the
                // request, proving the missing file was probed even though it never appears in the
                // list.
                if (i == 0) waitFor(() -> server.paths.contains("/media/missing.mp4"));
            }
            assertEquals(View.VISIBLE, main.findViewById(R.id.mediaListRelativeLayout).getVisibility());
            // The probe request must carry the page's Referer taken from the intercepted request.
            assertTrue(server.requests.get("/video.mp4").getFirst("Referer").equals("http://example.com/page"));

            main.findViewById(R.id.mediaListButton).performClick();
            AlertDialog listDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView links = listDialog.findViewById(R.id.mediaLinks);
            // The list order is not asserted, so the 720p variant is located by its URL. If it
            // were absent, high would stay -1 and getView would fail.
            int high = -1;
            for (int i = 0; i < links.getAdapter().getCount(); i++) {
                app.browser.media.model.MediaItem item = (app.browser.media.model.MediaItem) links.getAdapter().getItem(i);
                if (item.getUrl().equals(server.url("/high/index.m3u8"))) high = i;
                assertFalse(item.getUrl().endsWith("missing.mp4"));
            }
            // The row title combines the playlist file name with a height taken from the variant's
            // RESOLUTION of 1280x720.
            assertEquals("index.m3u8 (720p)", ((TextView) links.getAdapter().getView(high, null, links).findViewById(R.id.rowTitle)).getText().toString());
            links.performItemClick(null, high, 0);
            // Choosing the variant saves the master playlist's subtitle, with the relative
            // "subs/en.m3u8" resolved against the server root into an absolute URL.
            assertEquals(server.url("/subs/en.m3u8"), new org.json.JSONArray(prefs.getString("SubtitleList", "")).getJSONObject(0).getString("SubtitleUrl"));

            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Choice 0 of the play menu starts MainPlayer with the chosen URL in the "MediaUrl"
            // extra.
            Intent player = shadowOf(app).getNextStartedActivity();
            assertEquals(MainPlayer.class.getName(), player.getComponent().getClassName());
            assertEquals(server.url("/high/index.m3u8"), player.getStringExtra("MediaUrl"));
            // The media history is written asynchronously and records the page the media came
            // from.
            waitFor(() -> stored("MediaHistoryListJsonData").contains("http://example.com/page"));
        }
    }

    // The page requests the clip, then the list's only entry is chosen with the play menu's choice.
    static void playMenu(final Main main, String url, int choice) throws Exception {
        // The list dialog is reopened, and dismissed again, until it holds exactly one entry, so
        // that the later clicks work on a fully populated dialog. Repeated calls with the same URL
        // pass at once only because the count stays at 1. If the same URL were listed twice, the
        // wait would never succeed.
        shadowOf(webView(main)).getWebViewClient().shouldInterceptRequest(webView(main), get(url));
        waitFor(() -> {
            main.findViewById(R.id.mediaListButton).performClick();
            boolean found = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mediaLinks)).getAdapter().getCount() == 1;
            if (!found) ShadowDialog.getLatestDialog().dismiss();
            return found;
        });
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mediaLinks)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, 0);
    }

    @Test
    public void thePlayMenuCopiesTheUrlAndStartsThePopupAndBackgroundPlayers() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/clip.mp4", 200, "video/mp4", new byte[10]);
            Main main = startWithLicense("http://example.com/page");
            pageLoaded(main);
            // Choice 5 of the play menu copies the media URL to the clipboard.
            playMenu(main, server.url("/clip.mp4"), 5);
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(server.url("/clip.mp4"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // Without the grant to draw over other apps, the popup asks for it and starts nothing.
            playMenu(main, server.url("/clip.mp4"), 3);
            // No service is started while the app lacks permission to draw over other apps.
            assertNull(shadowOf(app).getNextStartedService());
            assertEquals(app.getString(R.string.standoutplayer_Permission_Message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // The positive button on the permission message sends the user to the system
            // overlay-permission screen.
            click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            String[] services = {com.belmeno.tinycast.playertype.PopupPlayer.class.getName(), com.belmeno.tinycast.playertype.BackgroundPlayer.class.getName()};
            // Choices 3 and 4 map to services[0] and services[1], so 3 starts PopupPlayer and 4
            // starts BackgroundPlayer, each with the same MediaUrl.
            for (int choice = 3; choice <= 4; choice++) {
                playMenu(main, server.url("/clip.mp4"), choice);
                Intent started = shadowOf(app).getNextStartedService();
                assertEquals(services[choice - 3], started.getComponent().getClassName());
                assertEquals(server.url("/clip.mp4"), started.getStringExtra("MediaUrl"));
            }
        }
    }

    @Test
    public void adsAreBlockedUntilTheMenuTurnsBlockingOff() throws Exception {
        final Main main = startWithLicense("http://example.com/");
        final String ad = "http://www.doubleclick.net/ad.js";
        // The block list loads asynchronously, so the test polls until the ad host is recognised;
        // a URL on an ordinary host must not match.
        waitFor(() -> main.adBlocker.isBlocked(ad));
        assertFalse(main.adBlocker.isBlocked("http://example.com/ad.js"));
        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        // A blocked request is answered with an empty response, with zero bytes readable, rather
        // than null, which would let the WebView fetch it.
        assertEquals(0, client.shouldInterceptRequest(webView(main), get(ad)).getData().available());
        // The menu toggle turns blocking off and stores BlockAds as false, after which the same
        // request passes through as null.
        clickMenu(main, R.id.action_AdBlock);
        assertFalse(prefs.getBoolean("BlockAds", true));
        assertNull(client.shouldInterceptRequest(webView(main), get(ad)));
    }

    @Test
    public void popupsAreOfferedInASnackbarUnlessAllowed() throws Exception {
        Main main = startWithLicense("http://example.com/");
        // The opener stands in for the page that asked for a new window: it supplies the popup
        // address through the href message, and it returns a main-looper handler so that the
        // message can be delivered.
        WebView opener = new WebView(main) {
            @Override
            public void requestFocusNodeHref(Message href) {
                href.getData().putString("url", "http://popup.example.com/offer");
            }

            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(opener);
        // The call passes a user gesture. Before anything is allowed, no URL is loaded into the
        // opener.
        shadowOf(webView(main)).getWebChromeClient().onCreateWindow(opener, false, true, null);
        assertNull(shadowOf(opener).getLastLoadedUrl());
        // Idling the looper shows the snackbar, and its "Allow" action loads the popup address
        // into the opener.
        shadowOf(Looper.getMainLooper()).idle();
        StartFlow.find(main.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Allow")).performClick();
        assertEquals("http://popup.example.com/offer", shadowOf(opener).getLastLoadedUrl());

        // With AllowPopup stored, the popup loads straight away without a snackbar. The
        // about:blank load beforehand resets the last loaded URL, so the final assertion proves
        // that a new load happened.
        prefs.edit().putBoolean("AllowPopup", true).commit();
        opener.loadUrl("about:blank");
        shadowOf(webView(main)).getWebChromeClient().onCreateWindow(opener, false, true, null);
        assertEquals("http://popup.example.com/offer", shadowOf(opener).getLastLoadedUrl());
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        Main main = startWithLicense("http://example.com/");
        // Slot 0 records the confirm answer, slot 1 whether the sign-in dialog forwarded the typed
        // credentials, and slot 2 whether the resend message was delivered.
        final boolean[] answers = new boolean[3];
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                answers[0] = r.getResult();
            }
        });
        // Returning true tells the WebView that the app shows its own dialog and will answer the
        // JsResult.
        assertTrue(shadowOf(webView(main)).getWebChromeClient().onJsConfirm(webView(main), "http://example.com/", "Sure?", result));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sure?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[0]);
        // A dismissed confirm, and dialogs from a page whose address has no host, answer the page too.
        JsResult[] pages = {new JsResult(null), new JsResult(null), new JsResult(null)};
        shadowOf(webView(main)).getWebChromeClient().onJsConfirm(webView(main), "http://example.com/", "Again?", pages[0]);
        // The looper is idled after the cancel so that the dialog's cancel handling runs before
        // the results are checked.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView(main)).getWebChromeClient().onJsConfirm(webView(main), "about:blank", "Sure?", pages[1]);
        shadowOf(webView(main)).getWebChromeClient().onJsAlert(webView(main), "about:blank", "Hi", pages[2]);
        for (JsResult page : pages) assertTrue(shadowOf(page).wasCancelled());

        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers[1] = username.equals("ann") && password.equals("secret");
            }
        };
        shadowOf(webView(main)).getWebViewClient().onReceivedHttpAuthRequest(webView(main), auth, "example.com", "realm");
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        // The user field is found by its "User name" hint, and its parent is assumed to hold the
        // user and password fields as children 0 and 1.
        ViewGroup fields = (ViewGroup) ((EditText) StartFlow.find(signIn.getWindow().getDecorView(), v -> v instanceof EditText && "User name".equals(String.valueOf(((EditText) v).getHint())))).getParent();
        ((EditText) fields.getChildAt(0)).setText("ann");
        ((EditText) fields.getChildAt(1)).setText("secret");
        click(signIn, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[1]);

        Message resend = Message.obtain(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers[2] = true;
            }
        });
        // Confirming the resubmission dialog sends the resend message, which the handler records
        // in slot 2.
        shadowOf(webView(main)).getWebViewClient().onFormResubmission(webView(main), Message.obtain(), resend);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[2]);
    }

    @Test
    public void finishedPagesAreSavedToTheHistoryUnlessItIsDisabledAndClearDataEmptiesIt() throws Exception {
        Main main = startWithLicense("http://example.com/first");
        pageLoaded(main);
        // Finished pages are saved to the history asynchronously, and the last site is stored
        // alongside.
        waitFor(() -> stored("WebHistoryListJsonData").contains("http://example.com/first"));
        assertEquals("http://example.com/first", prefs.getString("LastWebSite", ""));

        // Once history is disabled, LastWebSite is still updated for the second page, but the
        // history list never gains it.
        prefs.edit().putBoolean("DisableWebHistory", true).commit();
        webView(main).loadUrl("http://example.com/second");
        pageLoaded(main);
        waitFor(() -> prefs.getString("LastWebSite", "").equals("http://example.com/second"));
        assertFalse(prefs.getString("WebHistoryListJsonData", "").contains("second"));

        // The clear-data broadcast action is the package name plus
        // ".receiver.WebBrowserClearData". After idling, the history is stored as an empty JSON
        // array and a toast confirms the clear.
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.WebBrowserClearData"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", prefs.getString("WebHistoryListJsonData", ""));
        assertEquals(main.getString(R.string.settings_clearData_Completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheScreensAndAsksForStorageFirst() throws Exception {
        Main main = startWithLicense("http://example.com/");
        pageLoaded(main);
        // Each menu item is clicked in turn and must start the activity at the same index in
        // opened.
        int[][] screens = {{R.id.action_WebHistory}, {R.id.action_MediaHistory}, {R.id.action_Settings}};
        Class<?>[] opened = {WebHistory.class, MediaHistory.class, Settings.class};
        for (int i = 0; i < screens.length; i++) {
            clickMenu(main, screens[i][0]);
            assertEquals(opened[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Without the storage permissions, Gallery starts nothing and shows a dialog instead,
        // whose positive button opens PermissionSettings.
        clickMenu(main, R.id.action_Gallery);
        assertNull(shadowOf(app).getNextStartedActivity());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PermissionSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Once both storage permissions are granted, Gallery and the record button open their
        // screens directly.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickMenu(main, R.id.action_Gallery);
        assertEquals(Gallery.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.nav_Record).performClick();
        assertEquals(Downloads.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.nav_Bookmark).performClick();
        // The bookmark button passes the current page address in the "WebUrl" extra.
        assertEquals("http://example.com/", shadowOf(app).getNextStartedActivity().getStringExtra("WebUrl"));
    }

    @Test
    public void menuSetsTheHomePageAndTheDesktopUserAgent() throws Exception {
        Main main = startWithLicense("http://example.com/home");
        pageLoaded(main);
        clickMenu(main, R.id.action_SetHomePage);
        // Setting the home page needs confirmation, and only then is the current URL stored as
        // HomePage.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://example.com/home", prefs.getString("HomePage", ""));
        clickMenu(main, R.id.action_ChangeUserAgent);
        // The user-agent menu item switches the WebView to the desktop user agent string from
        // resources.
        assertEquals(main.getString(R.string.settings_DesktopUserAgent), webView(main).getSettings().getUserAgentString());
        clickMenu(main, R.id.action_SleepMode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuSharesRatesAsksForFeedbackAndForTheBatteryExemption() throws Exception {
        Main main = startWithLicense("http://example.com/");
        clickMenu(main, R.id.action_Share);
        // Share and Feedback both open a chooser, so the real intent is read from its
        // EXTRA_INTENT. The feedback intent's address must equal the app_mail resource.
        assertEquals(main.getString(R.string.action_Share_Message), shadowOf(app).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        clickMenu(main, R.id.action_Feedback);
        assertEquals(main.getString(R.string.app_mail), shadowOf(app).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData().getSchemeSpecificPart());
        clickMenu(main, R.id.action_Rate);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Rating asks first; the positive button opens a page whose URL ends with this package's
        // id.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("id=" + app.getPackageName()));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_BatteryOptimizations).isVisible());
        clickMenu(main, R.id.action_BatteryOptimizations);
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theFirstRunIntroWalksThroughTheButtonsAndIsNotShownAgain() throws Exception {
        Main main = startWithLicense("http://example.com/");
        prefs.edit().putBoolean("ShowIntro_Main", true).commit();
        // startWithLicense leaves the intro flag off, so after it is set to true a new Main is
        // built, which shows the intro.
        main = org.robolectric.Robolectric.buildActivity(Main.class, new Intent().putExtra("WebUrl", "http://example.com/")).setup().get();
        // The target's click listener is a private field, read by reflection so that a tap on each
        // target can be simulated.
        Field listener = TapTargetView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // At most seven steps are taken, stopping as soon as the intro has cleared its flag. Each
        // step idles 600 ms so that the next target can appear.
        for (int i = 0; i < 7 && prefs.getBoolean("ShowIntro_Main", true); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            TapTargetView target = findTarget(main.getWindow().getDecorView());
            assertNotNull(target);
            ((TapTargetView.Listener) listener.get(target)).onTargetClick(target);
        }
        assertFalse(prefs.getBoolean("ShowIntro_Main", true));
    }

    /**
     * Depth-first search that visits children from last to first, so the most recently added
     * target is found first. A target that is no longer attached to a parent is skipped.
     */
    static TapTargetView findTarget(View view) {
        if (view instanceof TapTargetView && view.getParent() != null) return (TapTargetView) view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TapTargetView found = findTarget(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
