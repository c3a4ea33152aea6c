/*
 * Robolectric tests for what happens at startup and in Settings. They cover registration with a
 * local AppServer on port 8089 and the ad settings it returns, the update offer in Splash,
 * choosing a start URL from a shared text, a deep link, the last site or the home page, and the
 * offline page. They also check that values saved in Settings take effect in Main and MainPlayer,
 * the storage-permission intro, and the ad consent form. Every test starts with the license
 * accepted and the intro disabled, and any server is stopped afterwards so that the port is free
 * for the next test.
 */
package com.belmeno.tinycast.activity;

import static com.belmeno.tinycast.activity.StartFlow.click;
import static com.belmeno.tinycast.activity.StartFlow.pageLoaded;
import static com.belmeno.tinycast.activity.StartFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.playertype.MainPlayer;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    private AppServer server;

    @Before
    public void licenseAccepted() {
        // The acceptance is stored under a key named by a string resource, so starts go straight
        // to Main without the license dialog or the intro.
        prefs.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).putBoolean("ShowIntro_Main", false).commit();
    }

    @After
    public void stopServer() {
        // Stopping the server releases port 8089, which the next test binds again.
        if (server != null) server.stop();
    }

    /**
     * Writes the given text to a temporary file for AppServer to serve as its settings, so a test
     * can supply any answer, including one that is not JSON.
     */
    private Path settings(String json) throws Exception {
        File file = File.createTempFile("settings", ".json");
        Files.write(file.toPath(), json.getBytes());
        return file.toPath();
    }

    private static String loaded(Main main) {
        return MainBrowserTest.loaded(main);
    }

    @Test
    public void theServerRegistersTheDeviceOnceAndItsAdSettingsAreStored() throws Exception {
        // On start the device registers with the server and stores a number and a hash. AdsCount
        // of 5 comes from the stub settings file.
        server = new AppServer(8089, Paths.get("stubs/appserver/settings.json"));
        StartFlow.start(new Intent(Intent.ACTION_MAIN));
        long deviceNo = prefs.getLong("DeviceNo", 0);
        String deviceHash = prefs.getString("DeviceHash", "");
        assertTrue(deviceNo > 0 && deviceHash.length() > 0);
        assertEquals(5, prefs.getInt("AdsCount", 0));
        assertEquals("pub-0000000000000000", prefs.getString("AdMobPublisherId", ""));
        // A second start keeps the stored number, so registration happens only once.
        StartFlow.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(deviceNo, prefs.getLong("DeviceNo", 0));
        // Once the stored hash is altered, the next start registers again and receives a different
        // number.
        prefs.edit().putString("DeviceHash", "forged").commit();
        StartFlow.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(prefs.getLong("DeviceNo", 0) != deviceNo);
    }

    @Test
    public void anUpdateIsOfferedUpdateOpensItsPageAndNotNowOpensTheBrowser() throws Exception {
        server = new AppServer(8089, settings("{\"updateStatus\": true, \"updateServer\": \"http://localhost:8089/update\", \"updateMessage\": \"Version 2 is out\", \"AdsCount\": 3, \"AdMobPublisherId\": \"p\", \"AdMobBannerAds\": false, \"AdMobBannerAdUnitId\": \"b\", \"AdMobInterstitialAds\": false, \"AdMobInterstitialAdUnitId\": \"i\"}"));
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The update check answers asynchronously, so the test waits for the dialog to be showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 2 is out", ((android.widget.TextView) update.findViewById(android.R.id.message)).getText().toString());
        // Update opens updateServer as a VIEW intent and finishes Splash.
        click(update, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost:8089/update", open.getDataString());
        assertTrue(splash.isFinishing());

        Splash later = Robolectric.buildActivity(Splash.class).setup().get();
        // The dialog has to be a new one, not the earlier update dialog, before Not Now is
        // pressed; Not Now opens Main and finishes Splash.
        waitFor(() -> ShadowDialog.getLatestDialog() != update && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog notNow = ShadowDialog.getLatestDialog();
        click(notNow, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(later.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != notNow && ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the dialog also continues to Main.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSharedTextOrADeepLinkOrTheLastSiteIsOpened() throws Exception {
        // Only the URL is taken out of the shared sentence; the words around it are dropped.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at https://example.org/watch?v=1 now");
        assertEquals("https://example.org/watch?v=1", loaded(StartFlow.start(share)));
        // A deep link keeps its port, percent-escapes and fragment exactly.
        assertEquals("http://example.com:8080/a%20b?c=1%262#top", loaded(StartFlow.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com:8080/a%20b?c=1%262#top")))));
        // By default a plain start reopens LastWebSite; with OpenLastWebSite off, it opens
        // HomePage instead.
        prefs.edit().putString("LastWebSite", "http://last.example/").commit();
        assertEquals("http://last.example/", loaded(StartFlow.start(new Intent(Intent.ACTION_MAIN))));
        prefs.edit().putBoolean("OpenLastWebSite", false).putString("HomePage", "http://home.example/").commit();
        assertEquals("http://home.example/", loaded(StartFlow.start(new Intent(Intent.ACTION_MAIN))));
    }

    @Test
    public void offlineTheOfflinePageOpensAndABadServerAnswerGoesStraightToTheBrowser() throws Exception {
        // With no active network, a start loads the bundled offline page, whose text mentions the
        // missing connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("file:///android_asset/index_en.html", loaded(StartFlow.start(new Intent(Intent.ACTION_MAIN))));
        assertTrue(new String(app.getAssets().open("index_en.html").readAllBytes()).contains("no internet connection"));

        // The server's settings answer is not JSON. Start still ends on the offline page, and no
        // device number is stored.
        server = new AppServer(8089, settings("not json"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);
        assertEquals("file:///android_asset/index_en.html", loaded(StartFlow.start(new Intent(Intent.ACTION_MAIN))));
        assertEquals(0, prefs.getLong("DeviceNo", 0));
    }

    /**
     * Each setting's checkbox is tagged with its preference key inside the settings list.
     */
    private static CheckBox setting(Settings screen, String key) {
        return ((LinearLayout) screen.findViewById(R.id.settingsList)).findViewWithTag(key);
    }

    @Test
    public void theSettingsAreSavedAndTakeEffectWhereTheyAreRead() throws Exception {
        Main main = StartFlow.startWithLicense("http://example.com/");
        StartFlow.clickMenu(main, R.id.action_Settings);
        // The Settings screen is built from the intent Main started, so it runs as the app opens
        // it.
        org.robolectric.android.controller.ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, shadowOf(app).getNextStartedActivity()).setup();
        Settings screen = controller.get();
        // Ad blocking is on by default; the test turns it off and turns on the dark theme, sensor
        // landscape and the media-history opt-out.
        assertTrue(setting(screen, "BlockAds").isChecked());
        for (String key : new String[]{"UseDarkTheme", "SENSOR_LANDSCAPE", "DisableMediaHistory"}) setting(screen, key).setChecked(true);
        setting(screen, "BlockAds").setChecked(false);
        ((EditText) screen.findViewById(R.id.settingHomePage)).setText("http://home.example/");
        ((EditText) screen.findViewById(R.id.settingDefaultUserAgent)).setText("MyAgent/1.0");
        // Pausing the controller is what saves the edits, so it must come before the values are
        // read anywhere.
        controller.pause();

        screen.findViewById(R.id.settingClearData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.settings_clearData_Completed), ShadowToast.getTextOfLatestToast());

        // A fresh Main reads the saved values: the home button loads the new home page, the user
        // agent and ad-block menu state follow, and the dark theme resolves colorPrimary to black.
        Main next = StartFlow.start(new Intent(Intent.ACTION_MAIN));
        next.findViewById(R.id.nav_HomePage).performClick();
        assertEquals("http://home.example/", loaded(next));
        assertEquals("MyAgent/1.0", MainBrowserTest.webView(next).getSettings().getUserAgentString());
        assertFalse(shadowOf(next).getOptionsMenu().findItem(R.id.action_AdBlock).isChecked());
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(app.getColor(R.color.colorBlack), primary.data);
        // With media history disabled, saving an entry leaves the list empty. The sleep gives any
        // background write time to happen first.
        MediaUtils.saveMediaHistory(prefs, "1", "Clip", "", "", "http://clip.example/");
        Thread.sleep(300);
        assertEquals("[]", prefs.getString("MediaHistoryListJsonData", "[]"));
        // MainPlayer applies the stored sensor-landscape choice as its requested orientation.
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, new Intent().putExtra("MediaUrl", "/none.mp4")).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void thePermissionIntroClosesOnDoneWhenAllowedAndOffersTheAppSettingsWhenNot() throws Exception {
        Main main = StartFlow.startWithLicense("http://example.com/");
        // Without storage permission, the record button asks first, and its positive button opens
        // the permission intro.
        main.findViewById(R.id.nav_Record).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        PermissionSettings intro = Robolectric.buildActivity(PermissionSettings.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Done without the permissions keeps the intro open and offers this app's details page in
        // system settings.
        intro.onDonePressed(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(intro.isFinishing());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After both permissions are granted, Done finishes the intro.
        intro.onDonePressed(null);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void theConsentFormStoresTheAnswerAndShowsTheProvidersPrivacyPages() throws Exception {
        // One ad provider is seeded in the consent library's preferences so that the details view
        // has a row to click.
        app.getSharedPreferences(ConsentInformation.PREFERENCES, 0).edit().putString("AdProviders", "[{\"id\":\"1\",\"name\":\"Ad Network\",\"url\":\"http://ads.example/privacy\"}]").commit();
        // Banner ads and a publisher id make Main show the consent form at start.
        prefs.edit().putBoolean("AdMobBannerAds", true).putString("AdMobPublisherId", "pub-1").commit();
        Main main = StartFlow.startWithLicense("http://example.com/");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.findViewById(R.id.details).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.adMobProviderLayout).getVisibility());
        ListView providers = form.findViewById(R.id.adProviders);
        providers.performItemClick(null, 0, 0);
        assertEquals("http://ads.example/privacy", shadowOf(app).getNextStartedActivity().getDataString());
        form.findViewById(R.id.back).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.adMobConsentForm).getVisibility());
        // Rejecting stores non-personalized consent. Ad requests then carry npa=1, and the ad view
        // is hidden.
        form.findViewById(R.id.reject).performClick();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        Bundle extras = MediaUtils.buildAdRequest(app).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
        assertEquals(View.GONE, main.findViewById(R.id.adMobView).getVisibility());

        // Resetting the status to unknown makes the next start ask again. Accepting stores
        // personalized consent, and ad requests carry no npa flag.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        StartFlow.startWithLicense("http://example.com/");
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertNull(MediaUtils.buildAdRequest(app).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
