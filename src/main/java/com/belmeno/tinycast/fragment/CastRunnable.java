/*
 * Sends the tapped video to the connected cast device once the subtitle lookup has finished, then
 * closes the loading dialog. It runs on the UI thread, posted by SubtitleRunnable. It reaches the
 * fragment, activity and tapped position through the SubtitleRunnable → DialogClickListener →
 * ItemClickListener fields, so it relies on videoItems still holding the same entry at that
 * position.
 */
package com.belmeno.tinycast.fragment;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.MediaCaster;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.service.LocalMediaService;

// Runnable class that handles casting media to the cast device
class CastRunnable implements Runnable {
    final SubtitleRunnable subtitleRunnable;

    CastRunnable(SubtitleRunnable subtitleRunnable) {
        this.subtitleRunnable = subtitleRunnable;
    }

    @Override
    public void run() {
        // The thumbnail URL points at LocalMediaService on this device and joins the cache path,
        // "/", the hash of the video path and ".jpg"; with cache path "/x/Cache" and hash "h" it
        // ends in ":" + PORT + "/x/Cache/h.jpg".
        String imagePath = "http://" + MediaUtils.getLocalIpAddress() + ":" + LocalMediaService.PORT + subtitleRunnable.dialogListener.itemListener.fragment.cachePath + "/" + UiHelper.hash(subtitleRunnable.dialogListener.itemListener.fragment.videoItems.get(subtitleRunnable.dialogListener.position).getPath()) + ".jpg";
        MediaCaster.cast(subtitleRunnable.dialogListener.itemListener.activity, subtitleRunnable.dialogListener.itemListener.fragment.videoItems.get(subtitleRunnable.dialogListener.position).getName(), subtitleRunnable.dialogListener.itemListener.activity.getString(R.string.app_name), imagePath, subtitleRunnable.dialogListener.itemListener.fragment.videoItems.get(subtitleRunnable.dialogListener.position).getPath(), null, null, null, null, false, false, MediaCaster.SOURCE_LOCAL);
        // The dialog cannot be cancelled, so this dismiss call is the only thing that closes it.
        subtitleRunnable.dialog.dismiss();
    }
}
