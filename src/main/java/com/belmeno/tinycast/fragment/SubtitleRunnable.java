/*
 * Runs on the worker thread started by the cast option. It scans the video's folder for subtitles,
 * stores the result under "SubtitleList" in the shared preferences, then posts CastRunnable to the
 * UI thread.
 */
package com.belmeno.tinycast.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.belmeno.tinycast.functions.SubtitleUtils;

import java.io.File;

// Runnable class that handles subtitle retrieval
class SubtitleRunnable implements Runnable {
    final DialogClickListener dialogListener;
    final File file;
    final ProgressDialog dialog;

    SubtitleRunnable(DialogClickListener dialogListener, File file, ProgressDialog dialog) {
        this.dialogListener = dialogListener;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        String subtitleList = SubtitleUtils.getSubtitleList(file.getParent());
        SharedPreferences.Editor editor = dialogListener.itemListener.preferences.edit();
        editor.putString("SubtitleList", subtitleList);
        // apply updates the in-memory preferences at once and writes to disk later, so code in
        // this process sees the new list before the cast starts.
        editor.apply();
        // Casting and dismissing the dialog touch the UI, so they are posted to the main thread
        // instead of running here.
        dialogListener.itemListener.activity.runOnUiThread(new CastRunnable(this));
    }
}
