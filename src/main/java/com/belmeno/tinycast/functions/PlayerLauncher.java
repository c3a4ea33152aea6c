/*
 * Turns a player choice into an Intent. launch maps the playerType string to an activity or
 * service class, copies the media fields into the same set of extras for every target, then starts
 * an activity for MainPlayer and a service for every other target. canDrawOverlays gates the popup
 * player. When the grant is missing, it shows a dialog that leads to the system overlay settings,
 * and the launch is dropped rather than retried, so the user must choose the popup again after
 * granting.
 */
package com.belmeno.tinycast.functions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.playertype.BackgroundPlayer;
import com.belmeno.tinycast.playertype.MainPlayer;
import com.belmeno.tinycast.playertype.PopupPlayer;
import com.belmeno.tinycast.service.FileDownloadService;
import com.belmeno.tinycast.service.HLSRecordService;

public class PlayerLauncher {
    /**
     * Starts the player or service that playerType names (mainplayer, popupplayer,
     * backgroundplayer, downloadservice) with the media fields as extras. A download of an HLS
     * playlist goes to HLSRecordService, any other to FileDownloadService. The popup starts only
     * with the grant to draw over other apps.
     */
    public static void launch(Context context, String playerType, String playerControl, String mediaNo, String mediaName, String mediaUrl, String headers, String userAgent, String mediaType) {
        Class<?> target;
        // playerType must not be null, since a switch on a null String throws; an unknown value
        // starts nothing.
        switch (playerType) {
            case "mainplayer":
                target = MainPlayer.class;
                break;
            case "popupplayer":
                // Returns while the permission dialog is still showing; nothing is queued for
                // later.
                if (!canDrawOverlays(context)) return;
                target = PopupPlayer.class;
                break;
            case "backgroundplayer":
                target = BackgroundPlayer.class;
                break;
            case "downloadservice":
                boolean hls = mediaUrl.contains(".m3u8") || "m3u8".equals(mediaType);
                target = hls ? HLSRecordService.class : FileDownloadService.class;
                break;
            default:
                return;
        }
        // These keys are the ones the players read; PopupPlayer treats an intent without MediaUrl
        // as a start from its saved preferences.
        Intent intent = new Intent(context, target);
        intent.putExtra("MediaNo", mediaNo);
        intent.putExtra("MediaName", mediaName);
        intent.putExtra("MediaUrl", mediaUrl);
        intent.putExtra("MediaType", mediaType);
        intent.putExtra("PlayerControl", playerControl);
        intent.putExtra("Headers", headers);
        intent.putExtra("UserAgent", userAgent);
        // MainPlayer is started as an activity; every other target is a service.
        if (target == MainPlayer.class) {
            context.startActivity(intent);
        } else {
            MediaUtils.startServiceCompat(context, intent);
        }
    }

    /**
     * From Android M, drawing over other apps needs the user's grant. Without it, a dialog offers
     * the overlay settings screen for the package, and false is returned.
     */
    public static boolean canDrawOverlays(final Context context) {
        // Below Android M the grant is given at install, so true is returned with no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true;
        // The "package:" URI opens the overlay settings for this app rather than the list of all
        // apps.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A failure to open the settings screen is only printed, and the dialog closes.
                try {
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        UiHelper.showDialog(context, context.getString(R.string.standoutplayer_Permission_Title), context.getString(R.string.standoutplayer_Permission_Message), context.getString(android.R.string.ok), okClick, context.getString(android.R.string.cancel), null);
        // false is returned even if the user grants the permission afterwards, so this call never
        // launches anything itself.
        return false;
    }
}
