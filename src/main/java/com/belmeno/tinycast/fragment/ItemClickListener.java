/*
 * Shows a menu of play options when a video row is tapped and hands the choice to a
 * DialogClickListener bound to that row's position. Its activity, preferences and fragment fields
 * are the shared state that DialogClickListener, SubtitleRunnable and CastRunnable read through
 * their chained references.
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

class ItemClickListener implements AdapterView.OnItemClickListener {
    final Activity activity;
    final SharedPreferences preferences;
    final VideoFragment fragment;

    ItemClickListener(VideoFragment fragment, Activity activity, SharedPreferences preferences) {
        this.fragment = fragment;
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The background and popup players are stopped on every tap, before the menu appears, so
        // they stop even if the user then dismisses the menu.
        activity.stopService(new Intent(activity, BackgroundPlayer.class));
        activity.stopService(new Intent(activity, PopupPlayer.class));

        // The order of these five entries sets the indices 0 to 4 that DialogClickListener
        // switches on; reordering or inserting an entry requires a matching change there.
        List<String> list = new ArrayList<>();
        list.add(fragment.getString(R.string.open_menu_Play));
        list.add(fragment.getString(R.string.open_menu_PlayWith));
        list.add(fragment.getString(R.string.open_menu_PlayWithChromecast));
        list.add(fragment.getString(R.string.open_menu_PopupPlay));
        list.add(fragment.getString(R.string.open_menu_BackgroundPlay));
        CharSequence[] items = list.toArray(new CharSequence[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The adapter is built on the same videoItems list, so the row position indexes it
        // directly.
        builder.setTitle(fragment.videoItems.get(position).getName());
        builder.setItems(items, new DialogClickListener(this, position));
        builder.show();
    }
}
