/*
 * onStartCommand reads the start intent, enters the foreground, marks the job in preferences, and
 * runs the subclass's record() on one worker thread inside a new folder. Subclasses call
 * download(), report() and progress(), and poll isStopped() to know when to quit. finish() runs
 * once: at the end of the worker, or from onDestroy when no worker started.
 */
package com.belmeno.tinycast.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.belmeno.tinycast.functions.HttpRequest;
import com.belmeno.tinycast.functions.StorageUtils;
import com.belmeno.tinycast.functions.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A foreground job that saves media into its own folder under the app's "Downloads" folder. It
 * reports to the record receiver (99 and 100 with "PlaylistFile", 0 when done), broadcasts
 * "<package>.receiver.downloadStatus", and keeps RecordMediaNo and RecordMediaUrl in the "DB"
 * preferences while it runs.
 */
abstract class RecordService extends Service {
    static final String STATUS_RECORDING = "recording";
    static final String STATUS_STOPPED = "stopped";
    protected String mediaNo;
    protected String mediaUrl;
    protected String headers;
    protected String userAgent;
    /**
     * Also the once-only flag of finish(): null means the job has already ended.
     */
    private String mediaName;
    /**
     * Volatile because onDestroy sets it on the main thread while the worker polls it.
     */
    private volatile boolean stopped;
    /**
     * One job per service instance: once set, it is never cleared, so later start commands are
     * ignored.
     */
    private Thread worker;

    protected abstract ResultReceiver getReceiver();

    protected abstract void setReceiver(ResultReceiver receiver);

    // Sets the service's static mediaName and description.
    protected abstract void setStatus(String mediaName, String description);

    // Saves the media into the folder; returns when it is done or stopped.
    protected abstract void record(File folder) throws Exception;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a second start while a worker exists, is dropped without touching the
        // running job.
        if (intent == null || worker != null) return START_NOT_STICKY;
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        mediaUrl = intent.getStringExtra("MediaUrl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");
        setReceiver(intent.getParcelableExtra("RecordReceiver"));
        startForeground(getClass().getName().hashCode(), UiHelper.buildNotification(this, mediaName).build());
        // RecordMediaUrl stays blank until report(99) fills in the file path.
        getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("RecordMediaNo", mediaNo).putString("RecordMediaUrl", "").apply();
        progress("");
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String storage = StorageUtils.getStoragePath(RecordService.this);
                    if (storage.equals("error")) throw new IOException("No storage");
                    String downloads = StorageUtils.getSubdirectory(storage, "Downloads");
                    // The folder name hashes the media number with the current time, so recording
                    // the same item twice gives two folders; if mkdirs fails, the job aborts.
                    File folder = new File(downloads, UiHelper.hash(mediaNo + System.currentTimeMillis()));
                    if (downloads.equals("error") || !folder.mkdirs()) throw new IOException("No storage");
                    record(folder);
                } catch (Exception e) {
                    e.printStackTrace();
                    progress("error");
                }
                finish();
                // stopSelf leads to onDestroy, which skips finish() because worker is set.
                stopSelf();
            }
        });
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        // With a worker, the worker calls finish() itself once record() notices the stop flag and
        // returns.
        if (worker == null) finish();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected boolean isStopped() {
        return stopped;
    }

    // Sends the file being written to the receiver; 100 tells the player that it can play it.
    protected void report(int code, String playlistFile) {
        // 99 also stores the path as RecordMediaUrl, which finish() clears.
        if (code == 99) getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("RecordMediaUrl", playlistFile).apply();
        ResultReceiver receiver = getReceiver();
        if (receiver != null) {
            Bundle data = new Bundle();
            data.putString("PlaylistFile", playlistFile);
            receiver.send(code, data);
        }
    }

    protected void progress(String description) {
        broadcast(STATUS_RECORDING, description);
    }

    /**
     * Synchronized and guarded by mediaName, so the worker and onDestroy cannot both end the job;
     * mediaName is cleared last so the stopped broadcast still carries it.
     */
    private synchronized void finish() {
        if (mediaName == null) return;
        SharedPreferences.Editor editor = getSharedPreferences("DB", Context.MODE_PRIVATE).edit();
        editor.putString("RecordMediaNo", "").putString("RecordMediaUrl", "").apply();
        ResultReceiver receiver = getReceiver();
        if (receiver != null) receiver.send(0, new Bundle());
        broadcast(STATUS_STOPPED, "");
        mediaName = null;
    }

    private void broadcast(String status, String description) {
        // Mirrors the status into the subclass's static fields before broadcasting the same
        // values.
        setStatus(mediaName, description);
        Intent intent = new Intent(getPackageName() + ".receiver.downloadStatus");
        intent.putExtra("Status", status);
        intent.putExtra("MediaName", mediaName);
        intent.putExtra("Description", description);
        sendBroadcast(intent);
    }

    /**
     * Copies the URL into the file; returns the bytes written, or -1 when stopped. With
     * showProgress, the progress is broadcast and 100 is reported once the file has data.
     */
    protected long download(String url, File file, boolean showProgress) throws Exception {
        HttpURLConnection connection = new HttpRequest().openMediaConnection(url, null, headers, userAgent);
        if (connection == null) throw new IOException("Cannot open " + url);
        long total = connection.getContentLengthLong();
        long written = 0;
        long shown = 0;
        InputStream in = connection.getInputStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[65536];
            int r;
            while ((r = in.read(buffer)) != -1) {
                // Checked after each read, so a stop takes effect within one 64 KB buffer; the
                // partly written file stays, and the finally block still closes everything.
                if (isStopped()) return -1;
                out.write(buffer, 0, r);
                // Flushing the first chunk before report(100) makes sure the file has data when
                // the receiver is told.
                if (showProgress && written == 0) {
                    out.flush();
                    report(100, file.getAbsolutePath());
                }
                written += r;
                // Throttles broadcasts to one every 500 ms; the first buffer always shows, because
                // shown starts at 0.
                if (showProgress && System.currentTimeMillis() - shown > 500) {
                    shown = System.currentTimeMillis();
                    // With a known size, 5 MB of 20 MB gives "25 %"; without one, 5,242,880 bytes
                    // gives "5120 KB".
                    progress(total > 0 ? (written * 100 / total) + " %" : (written / 1024) + " KB");
                }
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
        return written;
    }
}
