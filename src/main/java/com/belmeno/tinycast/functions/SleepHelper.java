/*
 * Offers a list of sleep times and keeps at most one pending task on a main-thread Handler. The
 * static sleepTask field is shared by every dialog, so a choice made from any screen replaces the
 * earlier timer. When the task runs, it stops the popup and background player services and
 * finishes the activity that opened the dialog, which it holds a reference to until then.
 */
package com.belmeno.tinycast.functions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.playertype.BackgroundPlayer;
import com.belmeno.tinycast.playertype.PopupPlayer;

/**
 * The sleep timer: when the chosen time runs out, the popup and background players stop and the
 * screen that set the timer closes. Choosing again replaces the timer; Off cancels it.
 */
public class SleepHelper {
    /**
     * Index 0 is Off; each index matches the position of its item in the dialog.
     */
    static final int[] MINUTES = {0, 15, 30, 45, 60, 90, 120};
    /**
     * Static and on the main looper, so the timer outlives the dialog and its task runs on the UI
     * thread, where stopService and finish are called.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable sleepTask;

    public static void showDialog(final Activity activity, boolean darkTheme) {
        CharSequence[] labels = new CharSequence[MINUTES.length];
        labels[0] = activity.getString(R.string.sleep_Off);
        // Starts at 1 because index 0 already has the Off label; e.g. 15 gives "15 min".
        for (int i = 1; i < MINUTES.length; i++) labels[i] = MINUTES[i] + " min";
        AlertDialog.Builder builder = darkTheme ? new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert) : new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sleep_Title);
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The old task is removed before anything else, so choosing again or choosing Off
                // never leaves two timers pending.
                if (sleepTask != null) handler.removeCallbacks(sleepTask);
                sleepTask = null;
                if (MINUTES[which] > 0) {
                    sleepTask = new Runnable() {
                        @Override
                        public void run() {
                            // Cleared first, so a later choice does not try to remove a task that
                            // has already run.
                            sleepTask = null;
                            activity.stopService(new Intent(activity, BackgroundPlayer.class));
                            activity.stopService(new Intent(activity, PopupPlayer.class));
                            activity.finish();
                        }
                    };
                    // Example: 90 minutes gives 90 × 60000 = 5,400,000 ms.
                    handler.postDelayed(sleepTask, MINUTES[which] * 60000L);
                }
            }
        });
        builder.show();
    }
}
