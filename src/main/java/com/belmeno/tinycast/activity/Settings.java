/*
 * Builds one checkbox for each entry of SWITCHES at the top of settingsList, and each box saves
 * its own key as soon as it changes. The home page and the default user agent are edited in text
 * fields and written together in onPause. SWITCHES, DEFAULTS and LABELS are parallel arrays: entry
 * i of each belongs to the same switch, so all three must keep the same length and order.
 */
package com.belmeno.tinycast.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;

/**
 * The preferences that the app reads, in the "DB" file, each with the default its readers use.
 * A switch is saved when it changes, the texts when the screen is left; Clear data asks the
 * browser to clear its data.
 */
public class Settings extends AppCompatActivity {
    static final String[] SWITCHES = {"UseDarkTheme", "OpenLastWebSite", "BlockAds", "AllowPopup", "AutoConnect", "DetectMediaQuality", "DisableWebHistory", "DisableMediaHistory", "SENSOR_LANDSCAPE"};
    /**
     * Shown when a key has never been saved; for example, index 2, BlockAds, starts checked.
     */
    private static final boolean[] DEFAULTS = {false, true, true, false, true, true, false, false, false};
    private static final int[] LABELS = {R.string.settings_UseDarkTheme, R.string.settings_OpenLastWebSite, R.string.settings_BlockAds, R.string.settings_AllowPopup, R.string.settings_AutoConnect, R.string.settings_DetectMediaQuality, R.string.settings_DisableWebHistory, R.string.settings_DisableMediaHistory, R.string.settings_SensorLandscape};
    private SharedPreferences prefs;
    private EditText homePage;
    private EditText userAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        if (prefs.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_settings);
        UiHelper.setupWindow(true, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        homePage = findViewById(R.id.settingHomePage);
        // When HomePage is missing the field shows settings_HomePage. Because onPause removes a
        // blank page, clearing the field brings this default back.
        homePage.setText(prefs.getString("HomePage", getString(R.string.settings_HomePage)));
        userAgent = findViewById(R.id.settingDefaultUserAgent);
        // An empty user agent is saved as an empty string, not removed.
        userAgent.setText(prefs.getString("DefaultUserAgent", ""));
        LinearLayout list = findViewById(R.id.settingsList);
        for (int i = 0; i < SWITCHES.length; i++) {
            final String key = SWITCHES[i];
            CheckBox box = new CheckBox(this);
            box.setText(LABELS[i]);
            box.setTag(key);
            box.setChecked(prefs.getBoolean(key, DEFAULTS[i]));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Each toggle is saved at once with apply, which writes in the background.
                    prefs.edit().putBoolean(key, checked).apply();
                }
            });
            // Adding at index i puts the boxes, in array order, before the layout's existing
            // children.
            list.addView(box, i);
        }
        findViewById(R.id.settingClearData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is cleared here; the package's .receiver.WebBrowserClearData action is
                // broadcast for the browser to handle.
                sendBroadcast(new Intent(getPackageName() + ".receiver.WebBrowserClearData"));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause also runs when the screen is covered, so the texts are saved then as well,
        // trimmed of surrounding spaces.
        SharedPreferences.Editor editor = prefs.edit().putString("DefaultUserAgent", userAgent.getText().toString().trim());
        String page = homePage.getText().toString().trim();
        // A blank page removes the key, so readers fall back to their own default.
        if (page.equals("")) editor.remove("HomePage");
        else editor.putString("HomePage", page);
        editor.apply();
    }
}
