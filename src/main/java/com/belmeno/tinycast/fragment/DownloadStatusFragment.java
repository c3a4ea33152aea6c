/*
 * Shows a status bar for a running file download or HLS recording. It is kept current in two ways.
 * A broadcast receiver, registered only between onResume and onPause, updates it live. updateUI
 * reads the services' static fields on resume, covering broadcasts missed while paused. The button
 * stops both services and hides the bar.
 */
package com.belmeno.tinycast.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.service.FileDownloadService;
import com.belmeno.tinycast.service.HLSRecordService;

public class DownloadStatusFragment extends Fragment {

    private RelativeLayout downloadStatusRelativeLayout;

    private TextView mediaName;
    private TextView description;

    /**
     * Any Status other than "stopped" shows the bar; the name and description are copied from the
     * extras either way.
     */
    private BroadcastReceiver downloadStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getStringExtra("Status").equals("stopped")) {
                downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                downloadStatusRelativeLayout.setVisibility(View.GONE);
            }

            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("Description"));
        }
    };

    /**
     * The download service is checked first, so when both services run, the download's text is
     * shown.
     */
    private void updateUI(Context context) {
        if (UiHelper.isServiceRunning(context, FileDownloadService.class)) {
            mediaName.setText(FileDownloadService.mediaName);
            description.setText(FileDownloadService.description);
            downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
        }
        else if (UiHelper.isServiceRunning(context, HLSRecordService.class)) {
            mediaName.setText(HLSRecordService.mediaName);
            description.setText(HLSRecordService.description);
            downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            downloadStatusRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloadstatus, container, false);
        downloadStatusRelativeLayout = view.findViewById(R.id.DownloadStatusRelativeLayout);
        // Stops both services, whichever is running, then hides the bar without waiting for a
        // broadcast.
        ImageButton imageButton = view.findViewById(R.id.playButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context != null) {
                    context.stopService(new Intent(getContext(), FileDownloadService.class));
                    context.stopService(new Intent(getContext(), HLSRecordService.class));
                }
                downloadStatusRelativeLayout.setVisibility(View.GONE);
            }
        });
        mediaName = view.findViewById(R.id.MediaName);
        description = view.findViewById(R.id.Description);
        return view;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; the catch
     * keeps that from crashing the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            try {
                context.unregisterReceiver(downloadStatusBroadcastReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            // The action is prefixed with the package name, so senders must build the same string.
            intentFilter.addAction(context.getPackageName() + ".receiver.downloadStatus");
            context.registerReceiver(downloadStatusBroadcastReceiver, intentFilter);

            // Runs after registering, so the bar reflects state missed while paused, and later
            // broadcasts keep it current.
            updateUI(context);
        }
    }

}
