/*
 * Runs the first launch under Robolectric. It starts the local app server with the settings file
 * under stubs, sets up Splash and takes its licence dialog, accepts it, and drains the main
 * looper. Then it starts Main through StartFlow and checks the loaded page and the stored
 * DeviceNo. The print helpers walk each view tree and print visible text, buttons, menu items and
 * the web page.
 */
package com.belmeno.tinycast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.activity.Main;
import com.belmeno.tinycast.activity.Splash;
import com.belmeno.tinycast.activity.StartFlow;

import appserver.AppServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start as a person sees it: the app server stand-in runs, Splash shows the licence,
 * Continue is pressed, and the next start (with the start URL of -Durl=..., if any) opens Main.
 * Each screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void startTheApp() throws Exception {
        AppServer server = new AppServer(8089, Paths.get("stubs/appserver/settings.json"));
        try {
            Robolectric.buildActivity(Splash.class).setup();
            AlertDialog license = (AlertDialog) ShadowDialog.getLatestDialog();
            print("Splash", license);
            license.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the Continue click before Main
            // starts.
            shadowOf(Looper.getMainLooper()).idle();

            String url = System.getProperty("url", "");
            // A -Durl value becomes the data of a VIEW intent; without one, a plain MAIN intent is
            // used.
            Intent launch = url.equals("") ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Main main = StartFlow.start(launch);
            print("Main", main);
            // Without a URL, the home page string resource is the page the web view should have
            // loaded.
            String expected = url.equals("") ? main.getString(R.string.settings_HomePage) : url;
            assertEquals(expected, shadowOf(main.<WebView>findViewById(R.id.webBrowser)).getLastLoadedUrl());
            // DeviceNo reads as 0 when absent, so a positive value shows that the start stored a
            // device number.
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0).getLong("DeviceNo", 0) > 0);
        } finally {
            // Stopping in finally frees port 8089 even when an assertion fails.
            server.stop();
        }
    }

    public static void print(String screen, Activity activity) {
        System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        // A null menu prints nothing; hidden items are skipped.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  [menu] " + menu.getItem(i).getTitle());
        }
    }

    static void print(String screen, Dialog dialog) {
        System.out.println("== " + screen + " (dialog)");
        print(dialog.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view skips its whole subtree, since its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            System.out.println(indent + "[button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
