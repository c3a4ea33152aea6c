/*
 * Handles taps in the file browser. Rows of type "File" get a five-option playback menu after the
 * background and popup players are stopped. Any other type, "Up" or "Directory", is opened by
 * calling listDirectory with the row's path.
 */
package com.belmeno.tinycast.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.playertype.BackgroundPlayer;
import com.belmeno.tinycast.playertype.PopupPlayer;

import java.util.ArrayList;
import java.util.List;

class FileItemClickListener implements AdapterView.OnItemClickListener {

    final FileFragment fragment;
    final Activity activity;
    final SharedPreferences preferences;

    FileItemClickListener(FileFragment fragment, Activity activity, SharedPreferences preferences) {
        this.fragment = fragment;
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An exact match on "File" is required; every other type is treated as navigation.
        if (fragment.items.get(position).getType().equals("File")) {
            activity.stopService(new Intent(activity, BackgroundPlayer.class));
            activity.stopService(new Intent(activity, PopupPlayer.class));
            List<CharSequence> options = new ArrayList<>();
            // The order of these five entries defines the indices 0 to 4 that FileOptionsListener
            // switches on.
            options.add(fragment.getString(R.string.open_menu_Play));
            options.add(fragment.getString(R.string.open_menu_PlayWith));
            options.add(fragment.getString(R.string.open_menu_PlayWithChromecast));
            options.add(fragment.getString(R.string.open_menu_PopupPlay));
            options.add(fragment.getString(R.string.open_menu_BackgroundPlay));
            CharSequence[] opts = options.toArray(new CharSequence[options.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(fragment.items.get(position).getTitle());
            // The position refers to the current listing, which stays unchanged while the dialog
            // is open because no row tap can reload it.
            builder.setItems(opts, new FileOptionsListener(this, position));
            builder.show();
        }
        else {
            // This reloads items, which shifts every position, so nothing may hold an old position
            // past this call.
            fragment.listDirectory(activity, fragment.items.get(position).getPath());
        }
    }

}
