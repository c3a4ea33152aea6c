/*
 * Final UI-thread step of casting an audio item. It looks up the chosen row through the listener
 * chain back to the fragment, casts its title and path with a cover taken from a string resource,
 * and then closes the loading dialog.
 */
package com.belmeno.tinycast.fragment;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.MediaCaster;

class AudioCastTask implements Runnable {

    final AudioSubtitleTask task;

    AudioCastTask(AudioSubtitleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String mediaCover = task.listener.listener.activity.getString(R.string.app_cover_audio);
        MediaCaster.cast(task.listener.listener.activity, task.listener.listener.fragment.items.get(task.listener.position).getTitle(), task.listener.listener.activity.getString(R.string.app_name), mediaCover, task.listener.listener.fragment.items.get(task.listener.position).getPath(), null, null, null, null, false, false, MediaCaster.SOURCE_LOCAL);
        // This is the only place that dismisses the dialog AudioOptionsListener opened as
        // non-cancelable, so it must run after the cast call.
        task.dialog.dismiss();
    }

}
