/*
 * Collects small app-wide helpers: the installation id and other values kept in the "DB"
 * preferences, MD5 hashing for ids, checks of the network, running services and battery
 * optimization, window flags, a two-button dialog, and the notification that foreground services
 * need. initialize must run before getUserId and getDeviceId give a real id; until then both are
 * built from an empty id. buildNotification is what BackgroundPlayer and PopupPlayer pass to
 * startForeground, and showDialog is what PlayerLauncher uses for the overlay grant.
 */
package com.belmeno.tinycast.functions;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.belmeno.tinycast.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class UiHelper {
    /**
     * Gives this installation its UserID, kept in the "DB" preferences, on the first start.
     */
    public static void initialize(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // A missing key and a stored "" are treated alike, so an id is written only once; apply
        // saves in the background.
        if (prefs.getString("UserID", "").equals("")) {
            prefs.edit().putString("UserID", UUID.randomUUID().toString()).apply();
        }
    }

    public static String getUserId(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("UserID", "");
    }

    // The push token; there is no push service, so it stays empty unless one stored it.
    public static String getToken(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("Token", "");
    }

    // The id under which the user-agent sync page knows this device.
    public static String getDeviceId(Context context) {
        // A 32-digit hex hash of UserID, so it stays the same for as long as UserID does.
        return hash(getUserId(context));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // MD5 of the text as 32 hex digits; "" for null.
    public static String hash(String text) {
        if (text == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 makes the digest read as positive, and %032x pads leading zeros, so a
            // digest starting with 0x0a still yields 32 digits rather than 31.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static String createBookmarkNo(String dateTime) {
        // nanoTime is appended so two bookmarks made with the same dateTime get different numbers.
        return hash(dateTime + System.nanoTime());
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches by full class name; from Android O this list holds only the app's own
            // services, which is all this check needs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) return true;
            }
        }
        return false;
    }

    public static void setupWindow(boolean hardwareAccelerated, Window window) {
        if (hardwareAccelerated) {
            // The flag is only ever set; false leaves the window as it is.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    // The player's window stays on while it is shown.
    public static void setupWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A dialog with a positive button and, when negativeText is set, a negative one. A null
     * listener only closes the dialog.
     */
    public static void showDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        // A null negativeText gives a dialog with one button.
        if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
        builder.show();
    }

    public static boolean isBatteryOptimizationDisabled(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Below Android M there is no optimization to ignore, so true; a null PowerManager gives
        // false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    public static void requestBatteryOptimization(Activity activity) {
        try {
            // Asks the user directly for this package; any failure to open the request is only
            // printed.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The notification of a foreground service, with the app's name and the given text.
    public static NotificationCompat.Builder buildNotification(Service service, String text) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Creating a channel that already exists changes nothing, so each call can do it; low
            // importance keeps the notification silent. The id must equal the one used in the
            // builder below.
            manager.createNotificationChannel(new NotificationChannel("TinyCast", service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // setOngoing keeps the notification from being swiped away while the service runs.
        return new NotificationCompat.Builder(service, "TinyCast").setSmallIcon(R.drawable.ic_launcher).setContentTitle(service.getString(R.string.app_name)).setContentText(text).setOngoing(true);
    }
}
