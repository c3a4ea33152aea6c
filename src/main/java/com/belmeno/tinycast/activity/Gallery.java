/*
 * Shows the device's media in three tabs. Each time a tab is selected, a new Video, Audio or File
 * fragment is put into galleryContent. The first fragment is added only on first creation, because
 * the fragment manager restores the fragment that was shown after a recreation.
 */
package com.belmeno.tinycast.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.fragment.AudioFragment;
import com.belmeno.tinycast.fragment.FileFragment;
import com.belmeno.tinycast.fragment.VideoFragment;
import com.belmeno.tinycast.functions.UiHelper;
import com.google.android.material.tabs.TabLayout;

// The phone's own media: the Video, Audio and File tabs.
public class Gallery extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so that the tabs and the content are
        // inflated with it.
        if (getSharedPreferences("DB", MODE_PRIVATE).getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_gallery);
        UiHelper.setupWindow(true, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TabLayout tabs = findViewById(R.id.galleryTabs);
        tabs.addTab(tabs.newTab().setText(R.string.tab_Video));
        tabs.addTab(tabs.newTab().setText(R.string.tab_Audio));
        tabs.addTab(tabs.newTab().setText(R.string.tab_File));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (savedInstanceState == null) {
            // The first tab added is already selected before the listener exists, so the Video
            // fragment is shown here directly.
            showTab(0);
        }
    }

    private void showTab(int position) {
        // Any position other than 0 or 1 gives the File tab, and each call creates a fresh
        // fragment.
        Fragment fragment = position == 0 ? new VideoFragment() : position == 1 ? new AudioFragment() : new FileFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.galleryContent, fragment).commit();
    }
}
