/*
 * Shows device audio tracks from MediaStore in a list and lets the user cast them or play them in
 * the background. onCreateView builds the adapter over the shared items list, resolves a cache
 * directory and attaches AudioItemClickListener. It then fills items from the content resolver.
 * The listeners read items, cachePath and isCastConnected by row position, so the list order must
 * stay as loaded while a menu is open.
 */
package com.belmeno.tinycast.fragment;

import app.list.adapter.content.MediaItem;
import app.list.adapter.content.MediaListAdapter;

import android.app.Activity;
import android.content.ContentResolver;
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
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.functions.StorageUtils;
import com.belmeno.tinycast.service.CastCommunicationService;

import java.util.ArrayList;
import java.util.List;

public class AudioFragment extends Fragment {

    /**
     * Backs the adapter and is read by the click and option listeners by position, so every change
     * must be followed by notifyDataSetChanged.
     */
    List<MediaItem> items = new ArrayList<>();
    private MediaListAdapter adapter;

    /**
     * Becomes an empty string when storage lookup fails; the audio path only logs it.
     */
    String cachePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.tab_fragment_audio, container, false);
        if (activity != null) {
            // The same preferences object is passed to the listener chain, which later writes the
            // subtitle list into it.
            SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            boolean darkTheme = prefs.getBoolean("UseDarkTheme", false);
            adapter = new MediaListAdapter(activity, items, darkTheme);
            String storagePath = StorageUtils.getStoragePath(activity);
            // StorageUtils signals failure with the literal "error" rather than null, so the
            // comparison must stay exact.
            if (!storagePath.equals("error"))
                cachePath = StorageUtils.getSubdirectory(storagePath, "Cache");
            else
                cachePath = "";
            ListView listView = view.findViewById(R.id.audioList);
            listView.setAdapter(adapter);
            listView.setEmptyView(view.findViewById(R.id.audioListEmpty));
            listView.setOnItemClickListener(new AudioItemClickListener(this, activity, prefs));
            loadAudioFiles(activity);
        }
        return view;
    }

    private void loadAudioFiles(Activity activity) {
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Audio.Media.DATA};
            ContentResolver resolver = activity.getContentResolver();
            // With null selection and sort order, every row from external audio storage is
            // returned in the provider's default order.
            Cursor cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                // A recreated view reloads the list from the start, so rows are not added twice.
                items.clear();
                while (cursor.moveToNext()) {
                    // Column 0 is DATA because the projection holds only that one column.
                    String path = cursor.getString(0);
                    if (path != null) {
                        String encodedPath = UiHelper.hash(path);
                        // The title is the text after the last slash, so "/sdcard/Music/a.mp3"
                        // gives "a.mp3"; a path with no slash gives lastIndexOf -1, so the whole
                        // path is used.
                        items.add(new MediaItem(encodedPath, path.substring(path.lastIndexOf('/') + 1), "", path));
                    }
                }
                cursor.close();
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            // Any query failure is only printed, leaving items as they were before the call.
            e.printStackTrace();
        }
    }

    /**
     * Reads the device shared statically by the cast service; a device that is set but
     * disconnected counts as not connected.
     */
    final boolean isCastConnected() {
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        return (device != null) && device.isConnected();
    }

}
