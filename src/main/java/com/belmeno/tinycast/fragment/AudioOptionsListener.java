/*
 * Acts on the audio menu choice. Casting requires a connected device. It makes sure the local
 * media server runs, stops the proxy and transcode services, and shows a blocking dialog. A worker
 * thread then prepares subtitles and hands back to AudioCastTask. Background play goes straight to
 * PlayerLauncher.
 */
package com.belmeno.tinycast.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

class AudioOptionsListener implements DialogInterface.OnClickListener {

    final AudioItemClickListener listener;
    final int position;

    AudioOptionsListener(AudioItemClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 matches the first entry added in AudioItemClickListener.
        if (which == 0) {
            if (listener.fragment.isCastConnected()) {
                // The server is started only when it is not already running, so repeated casts do
                // not start it twice.
                if (!UiHelper.isServiceRunning(listener.activity, LocalMediaService.class))
                    MediaUtils.startServiceCompat(listener.activity, new Intent(listener.activity, LocalMediaService.class));
                // Proxy and transcode services are stopped so the local media server alone serves
                // the file.
                listener.activity.stopService(new Intent(listener.activity, ProxyService.class));
                listener.activity.stopService(new Intent(listener.activity, TranscodeService.class));
                File file = new File(listener.fragment.items.get(position).getPath());
                ProgressDialog progressDialog = new ProgressDialog(listener.activity);
                progressDialog.setTitle(listener.fragment.items.get(position).getTitle());
                progressDialog.setMessage(listener.fragment.getString(R.string.file_loading_Message));
                // The dialog cannot be cancelled by the user; AudioCastTask dismisses it after
                // casting.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Subtitle scanning touches the file system, so it runs off the UI thread.
                new Thread(new AudioSubtitleTask(this, file, progressDialog)).start();
                Log.i("export", listener.fragment.cachePath);
            }
            else {
                // Without a connected device nothing is started; the user only sees a short
                // message.
                Toast.makeText(listener.activity, listener.fragment.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
            }
        }
        else if (which == 1) {
            // The hashed path is passed as the item's identifier, matching the hash stored in
            // MediaItem by AudioFragment.
            PlayerLauncher.launch(listener.activity, "backgroundplayer", "true", UiHelper.hash(listener.fragment.items.get(position).getPath()), listener.fragment.items.get(position).getTitle(), listener.fragment.items.get(position).getPath(), null, null, null);
        }
    }

}
