/*
 * Tests the Splash activity's license gate: a first start shows the license dialog, Exit finishes
 * Splash, and Continue stores the acceptance and restarts Splash. Once the license is accepted, a
 * start with a VIEW intent reaches Main, which loads the given URL unchanged.
 */
package com.belmeno.tinycast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void firstStartShowsTheLicenseAndExitClosesTheApp() {
        // No acceptance is stored, so setup shows the license dialog straight away.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("Privacy Policy"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper is idled so that the negative button's handling runs and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void continueStoresTheAcceptanceAndTheNextStartOpensMainWithTheStartUrl() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Continue restarts Splash itself rather than opening Main directly.
        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());

        String url = "http://example.com/start?page=1";
        // The query string must arrive in the loaded URL exactly as given.
        Main main = StartFlow.start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertEquals(url, shadowOf(main.<android.webkit.WebView>findViewById(R.id.webBrowser)).getLastLoadedUrl());
    }
}
