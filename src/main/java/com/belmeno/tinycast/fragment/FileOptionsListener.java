/*
 * Carries out the file menu choice by index. It can play in the built-in player, hand off to
 * another app, cast, play in a popup, or play in the background. Casting needs a connected device.
 * It starts the local media server if needed, stops proxy and transcode, and shows a blocking
 * dialog. FileSubtitleTask then scans for subtitles and FileCastTask casts.
 */
package com.belmeno.tinycast.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.functions.PlayerLauncher;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.service.LocalMediaService;
import com.belmeno.tinycast.service.ProxyService;
import com.belmeno.tinycast.service.TranscodeService;

import java.io.File;

class FileOptionsListener implements DialogInterface.OnClickListener {

    final FileItemClickListener listener;
    final int position;

    FileOptionsListener(FileItemClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each index matches the entry order built in FileItemClickListener.
        if (which == 0) {
            PlayerLauncher.launch(listener.activity, "mainplayer", "true", UiHelper.hash(listener.fragment.items.get(position).getPath()), listener.fragment.items.get(position).getTitle(), listener.fragment.items.get(position).getPath(), null, null, null);
        }
        else if (which == 1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(listener.fragment.items.get(position).getPath());
                intent.setDataAndType(uri, "video/*");
                listener.fragment.startActivity(intent);
            }
            catch (Exception e) {
                PlayerLauncher.launch(listener.activity, "mainplayer", "true", UiHelper.hash(listener.fragment.items.get(position).getPath()), listener.fragment.items.get(position).getTitle(), listener.fragment.items.get(position).getPath(), null, null, null);
            }
        }
        else if (which == 2) {
            if (listener.fragment.isCastConnected()) {
                // The server is started only when it is not already running, so repeated casts do
                // not restart it.
                if (!UiHelper.isServiceRunning(listener.activity, LocalMediaService.class))
                    MediaUtils.startServiceCompat(listener.activity, new Intent(listener.activity, LocalMediaService.class));
                // Proxy and transcode services are stopped so the local media server serves the
                // raw file.
                listener.activity.stopService(new Intent(listener.activity, ProxyService.class));
                listener.activity.stopService(new Intent(listener.activity, TranscodeService.class));
                File file = new File(listener.fragment.items.get(position).getPath());
                ProgressDialog progressDialog = new ProgressDialog(listener.activity);
                progressDialog.setTitle(listener.fragment.items.get(position).getTitle());
                progressDialog.setMessage(listener.fragment.getString(R.string.file_loading_Message));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Subtitle scanning runs off the UI thread; the dialog stays up until FileCastTask
                // dismisses it.
                new Thread(new FileSubtitleTask(this, file, progressDialog)).start();
                Log.i("export", listener.fragment.cachePath);
            }
            else {
                // Without a connected device nothing is started; the user only sees a short
                // message.
                Toast.makeText(listener.activity, listener.fragment.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
            }
        }
        else if (which == 3) {
            // Indices 3 and 4 differ from index 0 only in the player type string passed to
            // PlayerLauncher.
            PlayerLauncher.launch(listener.activity, "popupplayer", "true", UiHelper.hash(listener.fragment.items.get(position).getPath()), listener.fragment.items.get(position).getTitle(), listener.fragment.items.get(position).getPath(), null, null, null);
        }
        else if (which == 4) {
            PlayerLauncher.launch(listener.activity, "backgroundplayer", "true", UiHelper.hash(listener.fragment.items.get(position).getPath()), listener.fragment.items.get(position).getTitle(), listener.fragment.items.get(position).getPath(), null, null, null);
        }
    }

}
