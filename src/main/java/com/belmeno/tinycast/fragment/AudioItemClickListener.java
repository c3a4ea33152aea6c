/*
 * Opens a two-choice menu when an audio row is tapped. Before building it, any running background
 * or popup player is stopped. The chosen index and the row position go to AudioOptionsListener,
 * which acts on them.
 */
package com.belmeno.tinycast.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.playertype.BackgroundPlayer;
import com.belmeno.tinycast.playertype.PopupPlayer;

import java.util.ArrayList;
import java.util.List;

class AudioItemClickListener implements AdapterView.OnItemClickListener {

    final AudioFragment fragment;
    final Activity activity;
    final SharedPreferences preferences;

    AudioItemClickListener(AudioFragment fragment, Activity activity, SharedPreferences preferences) {
        this.fragment = fragment;
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stopping both player services first means only one player runs at a time, whichever
        // option is chosen.
        activity.stopService(new Intent(activity, BackgroundPlayer.class));
        activity.stopService(new Intent(activity, PopupPlayer.class));
        List<CharSequence> options = new ArrayList<>();
        // The order here defines the indices AudioOptionsListener tests: 0 is cast and 1 is
        // background play.
        options.add(fragment.getString(R.string.open_menu_PlayWithChromecast));
        options.add(fragment.getString(R.string.open_menu_BackgroundPlay));
        CharSequence[] opts = options.toArray(new CharSequence[options.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(fragment.items.get(position).getTitle());
        // The position is captured now and used later against fragment.items, so the list must not
        // be reloaded while the dialog is open.
        builder.setItems(opts, new AudioOptionsListener(this, position));
        builder.show();
    }

}
