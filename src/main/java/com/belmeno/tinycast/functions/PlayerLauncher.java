package com.belmeno.tinycast.functions;

import android.content.Context;
import android.content.Intent;

import com.belmeno.tinycast.playertype.BackgroundPlayer;
import com.belmeno.tinycast.playertype.MainPlayer;
import com.belmeno.tinycast.playertype.PopupPlayer;
import com.belmeno.tinycast.service.FileDownloadService;
import com.belmeno.tinycast.service.HLSRecordService;

public class PlayerLauncher {
    /**
     * Starts the player or service that playerType names (mainplayer, popupplayer,
     * backgroundplayer, downloadservice) with the media fields as extras. A download of an HLS
     * playlist goes to HLSRecordService, any other to FileDownloadService.
     */
    public static void launch(Context context, String playerType, String playerControl, String mediaNo, String mediaName, String mediaUrl, String headers, String userAgent, String mediaType) {
        Class<?> target;
        switch (playerType) {
            case "mainplayer":
                target = MainPlayer.class;
                break;
            case "popupplayer":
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
        Intent intent = new Intent(context, target);
        intent.putExtra("MediaNo", mediaNo);
        intent.putExtra("MediaName", mediaName);
        intent.putExtra("MediaUrl", mediaUrl);
        intent.putExtra("MediaType", mediaType);
        intent.putExtra("PlayerControl", playerControl);
        intent.putExtra("Headers", headers);
        intent.putExtra("UserAgent", userAgent);
        if (target == MainPlayer.class) {
            context.startActivity(intent);
        } else {
            MediaUtils.startServiceCompat(context, intent);
        }
    }
}
