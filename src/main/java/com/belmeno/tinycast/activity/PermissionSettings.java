/*
 * Runs a three-slide intro that asks for the external storage read and write permissions, and ends
 * by checking whether both were granted. The slides and colors are built once in onCreate, and the
 * AppIntro base class handles paging, the Done button and the permission request tied to slide 2.
 * If both permissions are granted when Done is pressed, the screen closes. Otherwise a dialog
 * offers the app's system settings page, and Cancel closes the screen.
 */
package com.belmeno.tinycast.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class PermissionSettings extends AppIntro {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.setupWindow(true, getWindow());

        // ActionBar setup
        ActionBar actionBar = getSupportActionBar();
        // When present, the action bar is flattened and hidden so that only the slides show.
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.hide();
        }

        // Slide 1
        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Welcome_Title),
                "NORMAL", getString(R.string.permissionsettings_Welcome_Description),
                "NORMAL", R.drawable.splash_logo,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite))
        );

        // Slide 2
        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Permission_Title_02),
                "NORMAL", getString(R.string.permissionsettings_Permission_Description_02),
                "NORMAL", R.drawable.bo_step2,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite))
        );

        // Slide 3
        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Permission_Title_04),
                "NORMAL", getString(R.string.permissionsettings_Permission_Description_04),
                "NORMAL", R.drawable.bo_step2,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite))
        );

        // Bar color
        setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // Separator color
        setSeparatorColor(ContextCompat.getColor(this, R.color.colorWhite));

        // Skip button
        showSkipButton(false);

        // With skip hidden, the progress button is how the user moves through the slides and
        // finishes.
        setProgressButtonEnabled(true);

        // Vibration
        setVibrate(true);
        setVibrateIntensity(30);

        //Permission Request
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both storage permissions are requested together, and 2 is the slide number passed to
        // AppIntro.
        askForPermissions(permissions, 2);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment,
                               @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The base call runs first, and the permission check always follows it.
        super.onDonePressed(currentFragment);

        // Check the storage permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission GRANTED!
            finish();
        } else {
            // Permission NOT GRANTED: offer to open the app's settings page
            DialogInterface.OnClickListener openSettingsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        // Opens this app's own details page in system settings, where the
                        // permissions can be granted by hand.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // These flags start settings in a new task that is kept out of history and
                        // recents.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    } catch (Exception e) {
                        // If no activity handles the intent, the error is logged and the screen
                        // stays open.
                        e.printStackTrace();
                    }
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel closes the intro without the permissions.
                    finish();
                }
            };

            // OK opens settings and leaves this screen open; Cancel finishes it.
            UiHelper.showDialog(this, getString(R.string.permissionsettings_Permission_Title_05),
                    getString(R.string.permissionsettings_Permission_Description_05),
                    getString(android.R.string.ok), openSettingsListener, getString(android.R.string.cancel), cancelListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
