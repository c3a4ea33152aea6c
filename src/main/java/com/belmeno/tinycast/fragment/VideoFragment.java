package com.belmeno.tinycast.fragment;

import media.list.ui.adapter.VideoAdapter;
import media.list.ui.adapter.VideoItem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.connectsdk.device.ConnectableDevice;
import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.StorageUtils;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.service.CastCommunicationService;

import java.util.ArrayList;
import java.util.List;

// Fragment for displaying a list of local videos
public class VideoFragment extends Fragment {
    /**
     * The adapter wraps videoItems itself, so rows added to the list appear once
     * notifyDataSetChanged is called.
     */
    private VideoAdapter adapter;
    List<VideoItem> videoItems = new ArrayList<>();
    String cachePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View viewFragment = inflater.inflate(R.layout.tab_fragment_video, container, false);
        if (activity != null) {
            SharedPreferences preferences = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);

            // The dark theme flag is read only when the view is created, so a later change needs
            // the view rebuilt.
            adapter = new VideoAdapter(activity, videoItems, preferences.getBoolean("UseDarkTheme", false));

            String workDir = StorageUtils.getStoragePath(activity);
            // getStoragePath reports failure with the string "error". In that case cachePath stays
            // empty and the cast thumbnail URL has no cache folder segment.
            if (!workDir.equals("error"))
                cachePath = StorageUtils.getSubdirectory(workDir, "Cache");
            else
                cachePath = "";

            ListView listViewVideos = viewFragment.findViewById(R.id.videoList);
            listViewVideos.setAdapter(adapter);
            listViewVideos.setEmptyView(viewFragment.findViewById(R.id.videoListEmpty));
            // The listener gets this fragment so the dialog handlers can reach videoItems,
            // cachePath and isCastConnected.
            listViewVideos.setOnItemClickListener(new ItemClickListener(this, activity, preferences));

            // Load local videos
            loadVideos(activity);

            return viewFragment;
        }
        // Without an activity the layout is returned with no adapter and no videos loaded.
        return viewFragment;
    }

    /**
     * Only the DATA column (the file path) is queried. "/sdcard/Movies/a.mp4" becomes the name
     * "a.mp4", the full path and a hash id.
     */
    private void loadVideos(Activity activity) {
        try {
            Uri uri;
            Cursor cursor;
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Video.Media.DATA};
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // A recreated view reloads the list from the start, so rows are not added twice.
                videoItems.clear();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows with a null path are skipped.
                    if (path != null) {
                        String hashedPath = UiHelper.hash(path);
                        videoItems.add(new VideoItem(hashedPath, path.substring(path.lastIndexOf('/') + 1), "", path));
                    }
                }
                cursor.close();
                // The list is refreshed once, after every row has been added.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // A failed query is only printed, and the list keeps whatever rows were added before
            // it.
            e.printStackTrace();
        }
    }

    /**
     * The device is a static field on CastCommunicationService; null means no device has been
     * chosen.
     */
    final boolean isCastConnected() {
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        return (device != null && device.isConnected());
    }
}
