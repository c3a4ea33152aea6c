/*
 * Test helpers that drive the app's start and screens under Robolectric. start launches Splash
 * with the given intent, polls until Splash starts another activity, then builds Main from that
 * recorded intent. The other helpers run the main looper after acting, so posted work is done
 * before a test asserts. start and waitFor both poll in 50 ms steps for up to 200 rounds, about 10
 * s, because some work finishes on other threads. pageLoaded and the click helpers stand in for
 * the WebView, dialogs and menus, which never act on their own in tests.
 */
package com.belmeno.tinycast.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belmeno.tinycast.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs Splash as the host would and builds the Main that it starts. */
public class StartFlow {
    public static Main start(Intent launch) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // setClass sets only the component and keeps the caller's action and data, so a deep link
        // reaches Splash unchanged.
        launch.setClass(app, Splash.class);
        Robolectric.buildActivity(Splash.class, launch).setup();
        Intent next = null;
        // Each round sleeps, runs what was posted to the main looper, then checks for a started
        // activity; if none appears in 200 rounds, next stays null.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return Robolectric.buildActivity(Main.class, next).setup().get();
    }

    /** The licence accepted before, then a start with the URL as a deep link. */
    public static Main startWithLicense(String url) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The licence flag is keyed by the text of a string resource, so the key always follows
        // that resource.
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).putBoolean("ShowIntro_Main", false).commit();
        return start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
    }

    /** Idles the main looper until the condition holds (for work on other threads), at most 10 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after each idle, so work that the idle completes
            // counts at once, without waiting for another sleep.
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Plays the WebView's part in a load of the last loaded URL: history entry, start, progress, finish. */
    public static void pageLoaded(Main main) {
        android.webkit.WebView web = main.findViewById(R.id.webBrowser);
        String url = shadowOf(web).getLastLoadedUrl();
        // The history entry is pushed before the callbacks run, so any code they trigger already
        // sees the page in the WebView's history.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** Presses a dialog button; the dialog delivers the click through the main looper. */
    public static void click(android.app.Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the activity's own options menu. */
    public static void clickMenu(android.app.Activity activity, int id) {
        // The menu comes from the shadow, so it exists only once setup has let the activity build
        // it; findItem gives null for an id that is not in it.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the tree, depth first, that the test accepts, or null. */
    public static android.view.View find(android.view.View view, java.util.function.Predicate<android.view.View> test) {
        // Pre-order: a node is tested before its children, so a matching parent is returned ahead
        // of any matching child.
        if (test.test(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
