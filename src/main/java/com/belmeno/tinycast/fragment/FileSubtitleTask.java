/*
 * Worker-thread step of casting a browsed file. It lists subtitles in the file's folder and saves
 * the list under "SubtitleList" in the shared preferences. It then posts FileCastTask to the UI
 * thread.
 */
package com.belmeno.tinycast.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.belmeno.tinycast.functions.SubtitleUtils;

import java.io.File;

class FileSubtitleTask implements Runnable {

    final FileOptionsListener listener;
    final File file;
    final ProgressDialog dialog;

    FileSubtitleTask(FileOptionsListener listener, File file, ProgressDialog dialog) {
        this.listener = listener;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Only the file's own directory is scanned; a path with no parent passes null.
        String subtitles = SubtitleUtils.getSubtitleList(file.getParent());
        SharedPreferences.Editor editor = listener.listener.preferences.edit();
        editor.putString("SubtitleList", subtitles);
        // apply commits asynchronously but updates memory at once, so the cast step can read the
        // list.
        editor.apply();
        // The cast and the dialog dismissal must run on the UI thread.
        listener.listener.activity.runOnUiThread(new FileCastTask(this));
    }

}
