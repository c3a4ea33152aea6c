/*
 * UI-thread last step of casting a browsed file. It builds a cover image URL on the local media
 * server from the cache path and the hashed file path. It then casts the selected file's title and
 * path and closes the loading dialog.
 */
package com.belmeno.tinycast.fragment;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.functions.MediaCaster;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.service.LocalMediaService;

class FileCastTask implements Runnable {

    final FileSubtitleTask task;

    FileCastTask(FileSubtitleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Cover image served from the cache directory by the local media server
        String mediaCover = "http://" + MediaUtils.getLocalIpAddress() + ":" + LocalMediaService.PORT + task.listener.listener.fragment.cachePath + "/";
        mediaCover = mediaCover + UiHelper.hash(task.listener.listener.fragment.items.get(task.listener.position).getPath()) + ".jpg";
        MediaCaster.cast(task.listener.listener.activity, task.listener.listener.fragment.items.get(task.listener.position).getTitle(), task.listener.listener.activity.getString(R.string.app_name), mediaCover, task.listener.listener.fragment.items.get(task.listener.position).getPath(), null, null, null, null, false, false, MediaCaster.SOURCE_LOCAL);
        // This dismiss ends the non-cancelable dialog FileOptionsListener opened.
        task.dialog.dismiss();
    }

}
