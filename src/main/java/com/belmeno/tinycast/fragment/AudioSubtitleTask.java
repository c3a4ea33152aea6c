/*
 * Background worker that lists subtitle files in the audio file's folder and saves that list under
 * "SubtitleList" in the shared preferences. It then posts AudioCastTask to the UI thread.
 */
package com.belmeno.tinycast.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.belmeno.tinycast.functions.SubtitleUtils;

import java.io.File;

class AudioSubtitleTask implements Runnable {

    final AudioOptionsListener listener;
    final File file;
    final ProgressDialog dialog;

    AudioSubtitleTask(AudioOptionsListener listener, File file, ProgressDialog dialog) {
        this.listener = listener;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // getParent returns null for a path with no parent, and that null goes to getSubtitleList
        // unchanged.
        String subtitles = SubtitleUtils.getSubtitleList(file.getParent());
        android.content.SharedPreferences.Editor editor = listener.listener.preferences.edit();
        editor.putString("SubtitleList", subtitles);
        // apply writes asynchronously but updates the in-memory preferences at once, so the cast
        // step sees the new value.
        editor.apply();
        // The cast and the dialog dismissal must happen on the UI thread.
        listener.listener.activity.runOnUiThread(new AudioCastTask(this));
    }

}
