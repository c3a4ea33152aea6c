package com.belmeno.tinycast.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs Splash as the host would and builds the Main that it starts. */
public class StartFlow {
    public static Main start(Intent launch) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        launch.setClass(app, Splash.class);
        Robolectric.buildActivity(Splash.class, launch).setup();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return Robolectric.buildActivity(Main.class, next).setup().get();
    }
}
