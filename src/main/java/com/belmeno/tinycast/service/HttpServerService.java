package com.belmeno.tinycast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belmeno.tinycast.functions.UiHelper;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

// A foreground service that runs an HTTP server for the cast device while it is started.
abstract class HttpServerService extends Service {
    private NanoHTTPD server;

    protected abstract NanoHTTPD createServer();

    @Override
    public void onCreate() {
        super.onCreate();
        server = createServer();
        try {
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(server.getListeningPort(), UiHelper.buildNotification(this, "").build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        server.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
