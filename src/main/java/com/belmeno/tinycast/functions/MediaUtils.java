/*
 * Static helpers with no fields of their own, covering URL resolving and normalizing, JSON history
 * lists kept in SharedPreferences, extension-to-MIME lookup, time parsing and formatting,
 * ExoPlayer source building, ad consent and ad requests, an FFmpeg remux of a saved HLS playlist,
 * and sharing. Any shared state lives in the SharedPreferences passed in, under string keys such
 * as "WebHistoryListJsonData" and "LastWebSite". createMediaSource picks the data and media source
 * and prepareMediaPlayer feeds it to a player. showConsentForm stores the consent status that
 * buildAdRequest reads on later calls. Long or blocking work runs on new threads, and exportToMp4
 * reports back through a Handler.Callback on the UI thread.
 */
package com.belmeno.tinycast.functions;

import app.list.adapter.content.AdProviderAdapter;
import app.list.adapter.content.AdProviderItem;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.activity.PermissionSettings;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdRequest;
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaUtils {
    public static String resolveUrl(String baseURL, String relativeOrAbsolute) {
        if (relativeOrAbsolute == null || relativeOrAbsolute.equals("")) return "error";
        if (relativeOrAbsolute.startsWith("http://") || relativeOrAbsolute.startsWith("https://")) return relativeOrAbsolute;
        if (relativeOrAbsolute.startsWith("//")) {
            try {
                URL base = new URL(baseURL);
                return base.getProtocol() + ":" + relativeOrAbsolute;
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }
        try {
            URL base = new URL(baseURL);
            String returnUrl = base.getProtocol() + "://" + base.getHost();
            // getPort is -1 when the base names no port, so only an explicit port is carried over.
            if (base.getPort() > 0) returnUrl += ":" + base.getPort();
            if (relativeOrAbsolute.startsWith("/")) return returnUrl + relativeOrAbsolute;
            // Keeps the base path up to and including its last "/" (its directory) and appends the
            // entry. java.io.File's canonical path then collapses "." and ".." segments, so
            // "/dir/" plus "../x.ts" becomes "/x.ts".
            File fullPath = new File(base.getPath().substring(0, base.getPath().lastIndexOf("/") + 1) + relativeOrAbsolute);
            return returnUrl + fullPath.getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Records a visited page on a new thread and returns at once. The stored value is a JSON array
     * with the newest entry first. Any exception, such as malformed stored JSON or an old entry
     * without "WebUrl", drops this save silently.
     */
    public static void saveWebHistory(final SharedPreferences prefs, final String no, final String name, final String description, final String date, final String url) {
        new Thread(new Runnable() {
            public void run() {
                // Saves may run at once on their own threads, so each reads and writes the
                // stored list alone and none loses another's entry.
                synchronized (prefs) {
                    try {
                        // Local file pages are skipped entirely, so they update neither the
                        // history nor "LastWebSite".
                        if (!url.startsWith("file:///")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // With history disabled, the list is left as it is, but "LastWebSite"
                            // below is still written.
                            if (!prefs.getBoolean("DisableWebHistory", false)) {
                                JSONArray webHistoryListJsonData = new JSONArray(prefs.getString("WebHistoryListJsonData", "[]"));
                                JSONArray writeHistoryListJsonData = new JSONArray();
                                // The new entry goes first, and the older entries are appended
                                // after it in their stored order.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("WebHistoryNo", no);
                                jsonObject.put("WebHistoryName", name);
                                jsonObject.put("Description", description);
                                jsonObject.put("WebHistoryDate", date);
                                jsonObject.put("WebUrl", url);
                                writeHistoryListJsonData.put(jsonObject);
                                for (int i = 0; i < webHistoryListJsonData.length(); i++) {
                                    // Only the first 1000 old entries are copied, so the list
                                    // holds at most 1001 items. With 1000 stored, the new entry
                                    // plus 1000 old ones gives 1001, and the next save drops the
                                    // oldest.
                                    if (i < 1000) {
                                        JSONObject jsonObject2 = webHistoryListJsonData.getJSONObject(i);
                                        // An older entry with the same URL is left out, so
                                        // revisiting a page moves it to the front instead of
                                        // duplicating it.
                                        if (!jsonObject2.getString("WebUrl").equals(url)) writeHistoryListJsonData.put(jsonObject2);
                                    }
                                }
                                editor.putString("WebHistoryListJsonData", writeHistoryListJsonData.toString());
                            }
                            editor.putString("LastWebSite", url);
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background.
                            editor.apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Maps a bare, lowercase extension without the dot to a MIME type. Matching is case-sensitive,
     * so "MP4" falls to the default "application/octet-stream", and a null ext throws
     * NullPointerException when the string switch runs.
     */
    static String getMimeType(String ext) {
        String type;
        switch (ext) {
            case "3g2":
                type = "video/3gpp2";
                break;
            case "3gp":
                type = "video/3gpp";
                break;
            case "asf":
                type = "video/x-ms-asf";
                break;
            case "avi":
                type = "video/x-msvideo";
                break;
            case "dat":
            case "mpeg":
            case "mpg":
            case "vob":
                type = "video/mpeg";
                break;
            case "divx":
                type = "video/divx";
                break;
            case "flv":
                type = "video/x-flv";
                break;
            case "m3u8":
                type = "application/vnd.apple.mpegurl";
                break;
            case "mpd":
                type = "application/dash+xml";
                break;
            case "m4v":
                type = "video/x-m4v";
                break;
            case "mkv":
                type = "video/x-mkv";
                break;
            case "mov":
                type = "video/quicktime";
                break;
            case "mp4":
                type = "video/mp4";
                break;
            case "mts":
                type = "video/vnd.dlna.mpeg-tts";
                break;
            case "rm":
                type = "application/vnd.rn-realmedia";
                break;
            case "rmvb":
                type = "application/vnd.rn-realmedia-vbr";
                break;
            case "mp3":
                type = "audio/mp3";
                break;
            case "srt":
                type = "text/srt";
                break;
            case "ts":
                type = "video/MP2T";
                break;
            case "vtt":
                type = "text/vtt";
                break;
            case "txt":
                type = "text/plain";
                break;
            case "wmv":
                type = "video/x-ms-wmv";
                break;
            case "jpeg":
            case "jpg":
                type = "image/jpeg";
                break;
            case "png":
                type = "image/png";
                break;
            case "gif":
                type = "image/gif";
                break;
            default:
                type = "application/octet-stream";
                break;
        }
        return type;
    }

    /**
     * Turns a "WIDTHxHEIGHT" string into a height label, so "1920x1080" gives "1080p". A string
     * without "x" is returned unchanged, and a null argument throws.
     */
    public static String getResolutionLabel(String resolution) {
        String[] resolutionSplit = resolution.split("x");
        if (resolutionSplit.length > 1) {
            return resolutionSplit[1] + "p";
        } else {
            return resolution;
        }
    }

    /**
     * Asks the user to open the permission settings screen. OK starts PermissionSettings. Cancel
     * has an empty listener, so the dialog simply closes.
     */
    public static void showPermissionDialog(final Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(context, PermissionSettings.class));
            }
        };
        DialogInterface.OnClickListener dialogClickListenerCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };
        UiHelper.showDialog(context, context.getString(R.string.permissionsettings_Popup_Title), context.getString(R.string.permissionsettings_Popup_Message), context.getString(android.R.string.ok), dialogClickListener, context.getString(android.R.string.cancel), dialogClickListenerCancel);
    }

    // Parses "hh:mm:ss" into seconds; fields that fail to parse count as 0.
    public static int parseTimeToSeconds(String time) {
        // Example: "01:02:03" gives 3600 + 120 + 3 = 3723. "5:30" parses h=5 and m=30, then
        // fields[2] is missing and the exception is caught, giving 19800.
        int h = 0;
        int m = 0;
        int s = 0;
        String[] fields = time.split(":");
        try {
            h = Integer.parseInt(fields[0]);
            m = Integer.parseInt(fields[1]);
            s = Integer.parseInt(fields[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The partial values already parsed before a failure are kept in the sum.
        return h * 60 * 60 + m * 60 + s;
    }

    /**
     * Returns the first non-loopback IPv4 address found while walking every interface and its
     * addresses in the order the system lists them. If none is found, or any exception occurs, it
     * returns the string "error". IPv6 addresses are never returned.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) return inetAddress.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error";
    }

    /**
     * Both branches cap ad content at rating "G" through AdMob network extras. Only a stored
     * status of NON_PERSONALIZED adds "npa"="1", which requests non-personalized ads. Every other
     * status, including an undecided one, builds a request without it.
     */
    public static AdRequest buildAdRequest(Context context) {
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            extras.putString("npa", "1");
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
    }

    /**
     * Records a played media URL on a new thread, in the same newest-first JSON list form as
     * saveWebHistory. Entries are deduplicated on their "WebUrl" field, and at most the first 1000
     * old entries are kept. Unlike the web history, it does not skip local file URLs and does not
     * touch "LastWebSite". Exceptions end the save silently.
     */
    public static void saveMediaHistory(final SharedPreferences prefs, final String no, final String name, final String description, final String date, final String url) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // With media history disabled, nothing is written at all.
                    if (!prefs.getBoolean("DisableMediaHistory", false)) {
                        JSONArray mediaHistoryListJsonData = new JSONArray(prefs.getString("MediaHistoryListJsonData", "[]"));
                        JSONArray writeHistoryListJsonData = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("MediaHistoryNo", no);
                        jsonObject.put("MediaHistoryName", name);
                        jsonObject.put("Description", description);
                        jsonObject.put("MediaHistoryDate", date);
                        jsonObject.put("WebUrl", url);
                        writeHistoryListJsonData.put(jsonObject);
                        for (int i = 0; i < mediaHistoryListJsonData.length(); i++) {
                            if (i < 1000) {
                                JSONObject jsonObject2 = mediaHistoryListJsonData.getJSONObject(i);
                                if (!jsonObject2.getString("WebUrl").equals(url)) writeHistoryListJsonData.put(jsonObject2);
                            }
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("MediaHistoryListJsonData", writeHistoryListJsonData.toString());
                        editor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static String normalizeUrl(final String url) {
        try {
            URL u = new URL(url);
            String normalizeUrl = u.getProtocol() + "://" + u.getHost();
            // getPort is -1 only when the URL names no port, so an explicit ":443" is kept.
            if (u.getPort() != -1) normalizeUrl += ":" + u.getPort();
            normalizeUrl += u.getPath();
            if (u.getQuery() != null) normalizeUrl += "?" + u.getQuery();
            return normalizeUrl;
        } catch (Exception e) {
            return url;
        }
    }

    public static String getCurrentDateTime() {
        // Uses the device's default locale and time zone, so the digits and the clock follow the
        // device settings.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, and truncates any remainder.
     * Example: 3723000 gives "01:02:03" and 65000 gives "01:05". Hours do not wrap, so 100 hours
     * prints as "100:00:00". Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    public static String formatDuration(int millis) {
        int seconds = (millis / 1000) % 60;
        int minutes = (millis / (1000 * 60)) % 60;
        int hours = millis / (1000 * 60 * 60);
        if (hours > 0) return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    // Picks the data source by URL scheme and the media source by playlist type (HLS, DASH or plain file).
    public static MediaSource createMediaSource(Context context, String url, String format, String headers, String userAgent) {
        // An empty or null agent falls back to ExoPlayer's default agent string built from the app
        // name.
        if (userAgent == null || userAgent.equals("")) userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        MediaSource mediaSource;
        // "http" matches both http and https. These are the only URLs that get custom headers and
        // a format hint.
        if (url.startsWith("http")) {
            HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
            // headers must be a JSON object string such as {"Referer":"..."}. Each pair becomes a
            // default request property, with values turned into text through toString. Malformed
            // JSON is logged and playback goes ahead without extra headers.
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(headers);
                    for (int i = 0; i < jsonObject.length(); i++) {
                        // Range and User-Agent keys are dropped, compared case-insensitively. The
                        // agent comes only from the userAgent argument.
                        if (!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            dataSourceFactory.getDefaultRequestProperties().set(jsonObject.names().getString(i), jsonObject.get(jsonObject.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The ".m3u8" test matches anywhere in the URL, including its query. The format
            // argument lets a stream without that extension still play as HLS.
            if (url.contains(".m3u8") || (format != null && format.equals("m3u8"))) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            } else if (url.contains(".mpd") || (format != null && format.equals("mpd"))) {
                mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(Uri.parse(url));
            } else {
                // Anything that is neither HLS nor DASH is treated as a single progressive file
                // handled by ExoPlayer's extractors.
                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            }
        } else if (url.startsWith("rtmp")) {
            // RTMP streams get neither the user agent nor the custom headers.
            RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
            mediaSource = new ExtractorMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(Uri.parse(url));
        } else {
            // Other schemes, such as local files or content URIs, use DefaultDataSourceFactory.
            // Here only the URL text picks HLS or DASH, and format is ignored.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
            if (url.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            } else if (url.contains(".mpd")) {
                mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(Uri.parse(url));
            } else {
                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            }
        }
        return mediaSource;
    }

    /**
     * playWhenReady is a string, and only the exact value "true" starts playback. Any other value
     * leaves the player's existing play flag as it was. prepare runs before the check, so a null
     * playWhenReady throws after the source is already set.
     */
    public static void prepareMediaPlayer(Context context, SimpleExoPlayer player, String url, String format, String headers, String userAgent, String playWhenReady) {
        player.prepare(createMediaSource(context, url, format, headers, userAgent));
        if (playWhenReady.equals("true")) player.setPlayWhenReady(true);
    }

    public static void startServiceCompat(Context context, Intent intent) {
        // From Android 8.0 (API 26) a service started in the background must use
        // startForegroundService and then call startForeground soon after, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Shows a non-cancelable consent dialog with a main panel and a provider panel. Accept and
     * reject each close it, store PERSONALIZED or NON_PERSONALIZED, and then call the callback
     * with an empty Message. The callback is not told which choice was made, so it has to read
     * consentInformation again.
     */
    public static void showConsentForm(final Activity activity, final List<AdProvider> providers, final ConsentInformation consentInformation, final Handler.Callback callback) {
        final List<AdProviderItem> adProviders = new ArrayList<>();
        // Copies each AdProvider into an AdProviderItem with its id, name and policy URL, so the
        // list adapter and the click handler share the same indexes.
        for (AdProvider provider : providers) adProviders.add(new AdProviderItem(provider.getId(), provider.getName(), provider.getPrivacyPolicyUrlString()));
        AlertDialog.Builder formDialog = new AlertDialog.Builder(activity);
        // With cancel disabled, back and outside taps do nothing, so accept and reject are the
        // only ways to close the dialog.
        formDialog.setCancelable(false);
        formDialog.setView(R.layout.dialog_admob_consentform);
        final AlertDialog dialog = formDialog.create();
        // The layout passed to setView is inflated when the dialog is shown, so the findViewById
        // lookups below must come after show().
        dialog.show();
        LinearLayout adMobConsentForm = dialog.findViewById(R.id.adMobConsentForm);
        RelativeLayout adMobProviderLayout = dialog.findViewById(R.id.adMobProviderLayout);
        ListView adProvidersListView = dialog.findViewById(R.id.adProviders);
        Button acceptButton = dialog.findViewById(R.id.accept);
        Button backButton = dialog.findViewById(R.id.back);
        Button rejectButton = dialog.findViewById(R.id.reject);
        TextView detailsButton = dialog.findViewById(R.id.details);
        // If the layout lacks any of these views, none of the listeners below are attached.
        if (adMobConsentForm != null && adMobProviderLayout != null && adProvidersListView != null && acceptButton != null && backButton != null && rejectButton != null && detailsButton != null) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    callback.handleMessage(new Message());
                }
            });
            rejectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    callback.handleMessage(new Message());
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Back returns from the provider list to the main consent panel. Details below
                    // does the reverse, and both stay within the same dialog.
                    adMobConsentForm.setVisibility(View.VISIBLE);
                    adMobProviderLayout.setVisibility(View.GONE);
                }
            });
            detailsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    adMobConsentForm.setVisibility(View.GONE);
                    adMobProviderLayout.setVisibility(View.VISIBLE);
                }
            });
            adProvidersListView.setAdapter(new AdProviderAdapter(activity, adProviders));
            adProvidersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Opens the policy in a custom tab with fade-in and fade-out animations and a
                    // black toolbar.
                    CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                    customTabsIntent.setExitAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
                    customTabsIntent.setStartAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
                    customTabsIntent.setToolbarColor(Color.BLACK);
                    // The tapped provider's privacy policy URL is parsed as the URI and opened in a
                    // custom tab.
                    customTabsIntent.build().launchUrl(activity, Uri.parse(adProviders.get(position).getPrivacyPolicyUrl()));
                }
            });
        }
    }

    /**
     * Highlights the view with the given id in the activity using a fixed red and white style.
     * cancelable(false) means only a tap on the target ends the highlight. That tap keeps the
     * library's default handling through super and then calls the listener, if any, with a null
     * Message.
     */
    public static void showTapTarget(Activity activity, int viewId, String text, String confirmText, final Handler.Callback listener) {
        TapTarget tapTarget = TapTarget.forView(activity.findViewById(viewId), text, confirmText).outerCircleColor(R.color.colorRed).outerCircleAlpha(0.96f).targetCircleColor(R.color.colorWhite).titleTextSize(16).titleTextColor(R.color.colorWhite).descriptionTextSize(12).descriptionTextColor(R.color.colorRed).textColor(R.color.colorWhite).textTypeface(Typeface.SANS_SERIF).dimColor(R.color.colorBlack).drawShadow(true).cancelable(false).tintTarget(true).transparentTarget(false).targetRadius(60);
        TapTargetView.showFor(activity, tapTarget, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                if (listener != null) listener.handleMessage(null);
            }
        });
    }

    // Remuxes a downloaded HLS playlist into export.mp4 next to it and removes the .ts chunks afterwards.
    public static void exportToMp4(final Activity activity, final String mediaUrl, final Handler.Callback callback) {
        // On a device where the FFmpeg binary is not supported, nothing happens and the callback
        // is never called.
        if (FFmpeg.getInstance(activity).isSupported()) {
            final File sourceFile = new File(mediaUrl);
            // The output name is fixed, so each directory holds at most one export, and a second
            // call on the same playlist finds it already there.
            final File exportFile = new File(sourceFile.getParent() + "/export.mp4");
            // An existing export is handed back at once without running FFmpeg. The path goes in
            // the Message data under "mediaUrl", the same key used after a new conversion.
            if (exportFile.exists()) {
                Bundle conversionInfo = new Bundle();
                conversionInfo.putString("mediaUrl", exportFile.getAbsolutePath());
                Message msg = new Message();
                msg.setData(conversionInfo);
                callback.handleMessage(msg);
            } else {
                // Counts the "media_<digits>.ts" names in the playlist text to set the progress
                // maximum. A playlist listing media_0.ts through media_9.ts gives a maximum of 10,
                // and a name listed twice counts twice.
                String fileList = StorageUtils.readTextFile(sourceFile.getAbsolutePath());
                final Pattern pattern = Pattern.compile("media_(\\d*)\\.ts");
                Matcher matcher = pattern.matcher(fileList);
                int tsFileCount = 0;
                final ProgressDialog progressDialog;
                final FFmpeg ffmpeg;
                final FFtask task;
                while (matcher.find()) tsFileCount++;
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.convertvideo_Message));
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(tsFileCount);
                progressDialog.setProgress(0);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Back cancels the dialog and fires the cancel listener below, while a touch
                // outside is ignored.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // "copy" for both the video and the audio codec remuxes the streams into MP4
                // without re-encoding, so the media data is left as it is.
                List<String> commands = new ArrayList<>();
                commands.add("-i");
                commands.add(sourceFile.getAbsolutePath());
                commands.add("-vcodec");
                commands.add("copy");
                commands.add("-acodec");
                commands.add("copy");
                commands.add(exportFile.getAbsolutePath());
                String[] commandsArray = commands.toArray(new String[0]);
                ffmpeg = FFmpeg.getInstance(activity);
                task = ffmpeg.execute(commandsArray, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onProgress(String line) {
                        // Each FFmpeg output line that mentions a chunk name advances the bar by
                        // one, matching the count taken from the playlist.
                        Matcher tsFile = pattern.matcher(line);
                        if (tsFile.find()) progressDialog.setProgress(progressDialog.getProgress() + 1);
                    }

                    @Override
                    public void onFailure(String line) {
                        // A failed remux may leave a partial export.mp4. It is removed, so the
                        // recording is kept and an error is shown instead.
                        exportFile.delete();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(String line) {}

                    @Override
                    public void onFinish() {
                        new Thread(new Runnable() {
                            public void run() {
                                // The file work runs on a new thread, and only the dialog and
                                // callback steps go back to the UI thread.
                                if (exportFile.exists()) {
                                    File[] streamChunks = new File(sourceFile.getParent()).listFiles();
                                    // Chunks are removed only once the playlist itself has been
                                    // deleted. Then every ".ts" file in that directory is removed,
                                    // not only those the playlist listed, and the loop stops at
                                    // the first one that cannot be deleted.
                                    if (streamChunks != null && sourceFile.delete()) {
                                        for (File streamChunk : streamChunks) {
                                            if (streamChunk.isFile() && streamChunk.getName().endsWith(".ts")) {
                                                if (!streamChunk.delete()) break;
                                            }
                                        }
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            Bundle conversionInfo = new Bundle();
                                            conversionInfo.putString("mediaUrl", exportFile.getAbsolutePath());
                                            Message msg = new Message();
                                            msg.setData(conversionInfo);
                                            callback.handleMessage(msg);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            // Reached when no export exists, which includes the
                                            // case where onFailure has already deleted it.
                                            Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                // Back-key cancel: it stops the FFmpeg task and deletes the partial export only if
                // the kill reports success. "Cancelled" is logged only when that deletion also
                // succeeds.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (task != null) {
                            if (ffmpeg.killRunningProcesses(task) && exportFile.exists() && exportFile.delete())
                                Log.i("ffmpeg:", "Cancelled");
                        }
                    }
                });
                // The Cancel button needs its own copy of this logic, because a button click
                // dismisses the dialog rather than cancelling it, so the cancel listener above
                // does not run.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (task != null) {
                            if (ffmpeg.killRunningProcesses(task) && exportFile.exists() && exportFile.delete())
                                Log.i("ffmpeg:", "Cancelled");
                        }
                    }
                });
                // The dialog is shown only after its listeners and button are set, while FFmpeg is
                // already running.
                progressDialog.show();
            }
        }
    }

    /**
     * A .m3u8 playlist is not shared, because the playlist alone does not carry its chunks, and an
     * error toast is shown instead. Other files are first scanned into the media store so the
     * share intent can carry the content URI the scan returns.
     */
    public static void shareMedia(final Activity activity, final String title, String mediaUrl) {
        if (!mediaUrl.endsWith(".m3u8")) {
            MediaScannerConnection.scanFile(activity, new String[]{mediaUrl}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    share.putExtra(Intent.EXTRA_SUBJECT, title);
                    share.putExtra(Intent.EXTRA_TITLE, title);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    if (path.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
                        share.setType("audio/*");
                    } else {
                        share.setType("video/*");
                    }
                    // If starting the chooser throws, the exception is printed and nothing is
                    // shown to the user.
                    try {
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_Title)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(activity, activity.getString(R.string.share_Error), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean hasStoragePermission(Context context) {
        // True only when both read and write external storage are granted. Either one missing
        // counts as no permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A non-empty "DefaultUserAgent" preference wins. Otherwise the tablet or phone agent string
     * is chosen by the isTablet boolean resource, which follows the device's resource qualifiers.
     */
    public static String getUserAgent(Context context, SharedPreferences prefs) {
        String userAgent = prefs.getString("DefaultUserAgent", "");
        if (userAgent == null || userAgent.equals("")) {
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                userAgent = context.getString(R.string.settings_AndroidTabletUserAgent);
            } else {
                userAgent = context.getString(R.string.settings_AndroidPhoneUserAgent);
            }
        }
        return userAgent;
    }
}
