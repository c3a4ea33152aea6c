/*
 * Hands media or a web page to the cast device held in CastCommunicationService.connectedDevice,
 * after connectedDevice checks that it is still connected and shows a short message when it is
 * not. cast picks the address the device will fetch: the file as LocalMediaService serves it, the
 * web URL relayed through ProxyService, or the URL as given. It then builds a MediaInfo with a
 * MIME type from getMimeType, attaches one saved subtitle, and asks the device's MediaPlayer
 * capability to play it. Device errors arrive later on a listener and show a long message.
 * localUrl is also what SubtitleUtils uses to build subtitle URLs.
 */
package com.belmeno.tinycast.functions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.service.CastCommunicationService;
import com.belmeno.tinycast.service.LocalMediaService;
import com.belmeno.tinycast.service.ProxyService;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends media or a web page to the connected cast device. Without a connected device, it only
 * says so.
 */
public class MediaCaster {
    /**
     * Values of cast's source argument; any value other than SOURCE_LOCAL takes the web path.
     */
    public static final int SOURCE_WEB = 0;
    public static final int SOURCE_LOCAL = 1;

    /**
     * A web URL goes to the device directly, or through ProxyService (with its headers and user
     * agent) when useProxy is set; a local file (source 1) goes through LocalMediaService. The
     * subtitle saved under "SubtitleList" whose name begins with the media file's name less its
     * extension goes along, else the first one; through the proxy, with its own saved headers and
     * user agent, when the media goes that way.
     */
    public static void cast(final Context context, String title, String subtitle, String cover, String url, String headers, String cookies, String userAgent, String mediaType, boolean useProxy, boolean transcode, int source) {
        ConnectableDevice device = connectedDevice(context);
        if (device == null) return;
        String castUrl = url;
        if (source == SOURCE_LOCAL) {
            // Here url is a file path, so headers, user agent and useProxy play no part.
            castUrl = localUrl(url);
        } else if (useProxy) {
            // ProxyService is started before its relay address is handed to the device.
            MediaUtils.startServiceCompat(context, new Intent(context, ProxyService.class));
            castUrl = ProxyService.relay(url, headers, userAgent);
        }
        // The type comes from the original url, not castUrl, so the media's own extension or the
        // mediaType hint decides it whatever address the device is given.
        MediaInfo.Builder info = new MediaInfo.Builder(castUrl, getMimeType(url, mediaType)).setTitle(title).setDescription(subtitle).setIcon(cover);
        try {
            // With no saved list the default "[]" gives zero entries and no subtitle; malformed
            // JSON or a missing key lands in the catch below, and the media still plays without a
            // subtitle.
            JSONArray subtitles = new JSONArray(context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("SubtitleList", "[]"));
            String name = url.substring(url.lastIndexOf('/') + 1);
            // Example: url ".../movies/film.mp4" gives name "film.mp4" and prefix "film.", which
            // matches "film.en.srt"; a name without a dot such as "stream" gives "stream.".
            String prefix = (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + ".";
            // The first saved subtitle is the fallback when no name matches the prefix.
            JSONObject chosen = subtitles.length() > 0 ? subtitles.getJSONObject(0) : null;
            for (int i = 0; i < subtitles.length(); i++) {
                if (subtitles.getJSONObject(i).getString("SubtitleName").startsWith(prefix)) {
                    chosen = subtitles.getJSONObject(i);
                    break;
                }
            }
            if (chosen != null) {
                String subtitleUrl = chosen.getString("SubtitleUrl");
                // The type is read from the subtitle's own URL before any relaying replaces it.
                String subtitleType = getMimeType(subtitleUrl, null);
                // Only a web subtitle for proxied media is relayed, with the subtitle's own saved
                // headers and user agent; optString gives "" when either is absent.
                if (source != SOURCE_LOCAL && useProxy) subtitleUrl = ProxyService.relay(subtitleUrl, chosen.optString("Headers"), chosen.optString("UserAgent"));
                info.setSubtitleInfo(new SubtitleInfo(subtitleUrl, subtitleType, chosen.getString("SubtitleName")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // false asks the device not to loop; success needs no action here.
        device.getCapability(MediaPlayer.class).playMedia(info.build(), false, new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(Object mediaLaunchObject) {
            }

            @Override
            public void onError(ServiceCommandError error) {
                Toast.makeText(context, context.getString(R.string.cast_Error, error.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }

    // Opens a web page on the connected device.
    public static void castPage(final Context context, String title, String subtitle, String cover, String url, String headers, String cookies, String userAgent, String mediaType, boolean silent, int source) {
        // Only url reaches the device; the other arguments do not affect what it opens.
        ConnectableDevice device = connectedDevice(context);
        if (device == null) return;
        device.getCapability(Launcher.class).launchBrowser(url, new Launcher.AppLaunchListener() {
            @Override
            public void onSuccess(Object launchSession) {
            }

            @Override
            public void onError(ServiceCommandError error) {
                Toast.makeText(context, context.getString(R.string.cast_Error, error.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The MIME type by the media type hint ("m3u8", "mpd") or the URL's extension. */
    public static String getMimeType(String url, String mediaType) {
        // A non-empty hint wins over the URL, so a playlist URL without an extension still gets
        // its type from "m3u8".
        if (mediaType != null && !mediaType.equals("")) return MediaUtils.getMimeType(mediaType);
        String path = Uri.parse(url).getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return MediaUtils.getMimeType(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH) : "");
    }

    /** The URL at which LocalMediaService serves a local file to the device. */
    public static String localUrl(String path) {
        String ip = MediaUtils.getLocalIpAddress();
        // When no address is found ("error"), localhost is used. Uri.encode keeps "/" unescaped,
        // so "/sdcard/My Film.mp4" becomes "/sdcard/My%20Film.mp4", and the path's leading slash
        // follows the port directly.
        return "http://" + (ip.equals("error") ? "localhost" : ip) + ":" + LocalMediaService.PORT + Uri.encode(path, "/");
    }

    private static ConnectableDevice connectedDevice(Context context) {
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        // A device that is stored but no longer connected counts as none.
        if (device == null || !device.isConnected()) {
            Toast.makeText(context, context.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
            return null;
        }
        return device;
    }
}
