/*
 * Carries out the option picked from the five-entry menu that ItemClickListener builds, for the
 * video at the captured position. Cases 0, 3 and 4 pass the video to PlayerLauncher under
 * different player names. Case 1 offers the file to other apps and falls back to the main player.
 * Case 2 prepares the local services and shows a blocking progress dialog. It then starts a thread
 * that runs SubtitleRunnable, which in turn posts CastRunnable back to the UI thread.
 */
package com.belmeno.tinycast.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.PlayerLauncher;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.service.LocalMediaService;
import com.belmeno.tinycast.service.ProxyService;
import com.belmeno.tinycast.service.TranscodeService;

import java.io.File;

// This class handles the user's choice in the dialog menu
class DialogClickListener implements DialogInterface.OnClickListener {

    final ItemClickListener itemListener;
    final int position;

    DialogClickListener(ItemClickListener itemListener, int position) {
        this.itemListener = itemListener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index into the menu list built in ItemClickListener, so these cases must
        // keep the same order as that list; any other value does nothing.
        switch (which) {
            case 0:
                PlayerLauncher.launch(itemListener.activity, "mainplayer", "true", UiHelper.hash(itemListener.fragment.videoItems.get(position).getPath()), itemListener.fragment.videoItems.get(position).getName(), itemListener.fragment.videoItems.get(position).getPath(), null, null, null);
                break;
            case 1:
                try {
                    Intent play = new Intent(Intent.ACTION_VIEW);
                    // The URI is parsed straight from the file path stored in the VideoItem, not
                    // from a MediaStore content URI.
                    Uri uri = Uri.parse(itemListener.fragment.videoItems.get(position).getPath());
                    play.setDataAndType(uri, "video/*");
                    itemListener.fragment.startActivity(play);
                } catch (Exception e) {
                    PlayerLauncher.launch(itemListener.activity, "mainplayer", "true", UiHelper.hash(itemListener.fragment.videoItems.get(position).getPath()), itemListener.fragment.videoItems.get(position).getName(), itemListener.fragment.videoItems.get(position).getPath(), null, null, null);
                }
                break;
            case 2:
                if (itemListener.fragment.isCastConnected()) {
                    // LocalMediaService is started only when it is not already running; the
                    // thumbnail URL that CastRunnable builds points at this service.
                    if (!UiHelper.isServiceRunning(itemListener.activity, LocalMediaService.class)) {
                        MediaUtils.startServiceCompat(itemListener.activity, new Intent(itemListener.activity, LocalMediaService.class));
                    }
                    // Both services are stopped unconditionally; stopService on a service that is
                    // not running has no effect.
                    itemListener.activity.stopService(new Intent(itemListener.activity, ProxyService.class));
                    itemListener.activity.stopService(new Intent(itemListener.activity, TranscodeService.class));

                    File file = new File(itemListener.fragment.videoItems.get(position).getPath());
                    ProgressDialog wait = new ProgressDialog(itemListener.activity);
                    wait.setTitle(itemListener.fragment.videoItems.get(position).getName());
                    wait.setMessage(itemListener.fragment.getString(R.string.file_loading_Message));
                    // Non-cancellable, so the user cannot dismiss it before CastRunnable does.
                    wait.setCancelable(false);
                    wait.show();

                    // The subtitle scan runs off the UI thread, and casting waits for it because
                    // SubtitleRunnable only posts CastRunnable after storing the list.
                    new Thread(new SubtitleRunnable(this, file, wait)).start();

                    Log.i("export", itemListener.fragment.cachePath);
                } else {
                    Toast.makeText(itemListener.activity, itemListener.fragment.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                PlayerLauncher.launch(itemListener.activity, "popupplayer", "true", UiHelper.hash(itemListener.fragment.videoItems.get(position).getPath()), itemListener.fragment.videoItems.get(position).getName(), itemListener.fragment.videoItems.get(position).getPath(), null, null, null);
                break;
            case 4:
                PlayerLauncher.launch(itemListener.activity, "backgroundplayer", "true", UiHelper.hash(itemListener.fragment.videoItems.get(position).getPath()), itemListener.fragment.videoItems.get(position).getName(), itemListener.fragment.videoItems.get(position).getPath(), null, null, null);
                break;
        }
    }
}
