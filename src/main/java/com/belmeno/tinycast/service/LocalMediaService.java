/*
 * Runs a NanoHTTPD server from onCreate to onDestroy that answers a request path with the file at
 * that absolute path, supporting a single byte range for seeking. onStartCommand only moves the
 * service to the foreground, since the server is already running by then.
 */
package com.belmeno.tinycast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belmeno.tinycast.functions.MediaCaster;
import com.belmeno.tinycast.functions.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the phone's files by their path on port 3489 to the cast device, with their MIME type
 * and byte ranges.
 */
public class LocalMediaService extends Service {
    public static final int PORT = 3489;
    private FileServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        server = new FileServer(PORT);
        try {
            // A start failure, such as a port already in use, is only logged, and the service
            // keeps running without a server.
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(PORT, UiHelper.buildNotification(this, "").build());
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

    static class FileServer extends NanoHTTPD {
        FileServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The URI path is used directly as a file system path, so "/sdcard/a.mp4" maps to that
            // file.
            File file = new File(session.getUri());
            if (!file.isFile()) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            try {
                String mimeType = MediaCaster.getMimeType(file.getName(), null);
                long length = file.length();
                InputStream in = new FileInputStream(file);
                // A missing header becomes the string "null", which the pattern does not match, so
                // the whole file is sent with 200.
                Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(session.getHeaders().get("range")));
                if (range.find() && !(range.group(1).isEmpty() && range.group(2).isEmpty())) {
                    // A suffix range "bytes=-500" on a 2000-byte file starts at 1500; "bytes=100-"
                    // keeps the given start of 100.
                    long start = range.group(1).isEmpty() ? Math.max(0, length - Long.parseLong(range.group(2))) : Long.parseLong(range.group(1));
                    // The end is clamped to the last byte, so "bytes=0-9999" on 2000 bytes ends at
                    // 1999.
                    long end = range.group(1).isEmpty() || range.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(range.group(2)), length - 1);
                    if (start > end) {
                        in.close();
                        Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                        response.addHeader("Content-Range", "bytes */" + length);
                        return response;
                    }
                    // skip() moves the stream to the start; the response then sends end - start +
                    // 1 bytes, 500 in the suffix example.
                    in.skip(start);
                    Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, in, end - start + 1);
                    response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                    response.addHeader("Accept-Ranges", "bytes");
                    return response;
                }
                Response response = newFixedLengthResponse(Response.Status.OK, mimeType, in, length);
                response.addHeader("Accept-Ranges", "bytes");
                return response;
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
            }
        }
    }
}
