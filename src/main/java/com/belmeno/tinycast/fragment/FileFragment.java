/*
 * A simple file browser over device storage. It starts at the external storage root. listDirectory
 * replaces the shared items list with a parent entry, then subdirectories, then files.
 * FileItemClickListener either descends into a row or opens a playback menu for it. Listeners read
 * items, cachePath and isCastConnected by position.
 */
package com.belmeno.tinycast.fragment;

import app.list.adapter.content.FileItem;
import app.list.adapter.content.FileListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.connectsdk.device.ConnectableDevice;
import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.StorageUtils;
import com.belmeno.tinycast.service.CastCommunicationService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileFragment extends Fragment {

    /**
     * Rebuilt wholly by each listDirectory call; listeners index into it by position.
     */
    List<FileItem> items = new ArrayList<>();
    private FileListAdapter adapter;

    /**
     * Used by FileCastTask to build the cover URL; it is empty when the storage lookup returned
     * "error".
     */
    String cachePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.tab_fragment_file, container, false);
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            adapter = new FileListAdapter(activity, items);
            String storagePath = StorageUtils.getStoragePath(activity);
            if (!storagePath.equals("error"))
                cachePath = StorageUtils.getSubdirectory(storagePath, "Cache");
            else
                cachePath = "";
            ListView listView = view.findViewById(R.id.fileList);
            listView.setAdapter(adapter);
            listView.setEmptyView(view.findViewById(R.id.fileListEmpty));
            listView.setOnItemClickListener(new FileItemClickListener(this, activity, prefs));
            // Browsing starts at the external storage root.
            listDirectory(activity, Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return view;
    }

    // Lists the parent entry first, then sorted subdirectories, then sorted files.
    final void listDirectory(Activity activity, String currentDir) {
        // Clearing first makes each call replace the listing rather than append to it.
        items.clear();
        File directory = new File(currentDir);
        // The filesystem root has no parent, so no "Up" row is added there.
        if (directory.getParent() != null) {
            String parentDirectory = directory.getParent();
            // The parent path gets a trailing slash: "/storage/emulated/0" yields
            // "/storage/emulated/", while "/storage" yields "/" unchanged.
            if (!parentDirectory.equals("/"))
                parentDirectory = parentDirectory + "/";
            items.add(new FileItem("", activity.getString(R.string.filemanager_parentDirectory), parentDirectory, parentDirectory, "Up"));
        }
        // listFiles returns null for an unreadable directory or an I/O error, leaving just the Up
        // row.
        File[] childDirectories = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isDirectory();
            }
        });
        if (childDirectories != null) {
            // File sorting compares path strings, which on Android is case-sensitive, so uppercase
            // names come before lowercase ones.
            Arrays.sort(childDirectories);
            for (File child : childDirectories) {
                // Directory paths end with a slash, and the click listener treats any non-"File"
                // type as a folder to open.
                items.add(new FileItem("", child.getName(), child.getAbsolutePath() + "/", child.getAbsolutePath() + "/", "Directory"));
            }
        }
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isFile();
            }
        });
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                items.add(new FileItem("", file.getName(), file.getAbsolutePath(), file.getAbsolutePath(), "File"));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks the device shared by the cast service; a device that is set but disconnected counts
     * as not connected.
     */
    final boolean isCastConnected() {
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        return (device != null) && device.isConnected();
    }

}
