/*
 * Picks the page the app should open with, then hands off to Main. On the first run, while the
 * license flag is unset, it shows only the license dialog; accepting stores the flag and restarts
 * this activity. Otherwise the start URL is chosen in this order: the home page or last site, then
 * an http/https deep link or the first web link in shared text, or a bundled local page when
 * offline. It then posts the stored device identity to the server on a worker thread. Back on the
 * UI thread the reply updates stored settings and may show an update prompt, and every branch ends
 * in openWebBrowser.
 */
package com.belmeno.tinycast.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.functions.HttpRequest;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Splash extends Activity {
    /**
     * The "DB" preference store, opened by the same name in WebHistory, so both activities see the
     * same keys.
     */
    private SharedPreferences prefs;
    /**
     * One editor reused for every reply field; nothing it holds is written until the single
     * apply() after all keys are read.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Stored device number, 0 until a server reply has been saved; sent with the start request and
     * replaced by the reply's value.
     */
    private long deviceNo;
    private String deviceHash;
    private boolean updateStatus;
    private String updateServer;
    private String updateMessage;
    /**
     * Start URL built in onCreate and read by openWebBrowser; on the license path it stays empty
     * because openWebBrowser is never reached there.
     */
    private String webUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");

        // Lisans anlaşmasını gösterme
        if (prefs.getBoolean(getString(R.string.license_agreement_LastUpdate), false)) {

            // UiHelper is initialized before the network check, token and user id calls that
            // follow on this path.
            UiHelper.initialize(this);

            webUrl = prefs.getString("HomePage", getString(R.string.settings_HomePage));
            // OpenLastWebSite defaults to true, so the last site wins unless the user turned it
            // off; with no LastWebSite stored the home page stays.
            if (prefs.getBoolean("OpenLastWebSite", true)) {
                webUrl = prefs.getString("LastWebSite", webUrl);
            }

            // Deep links and shared text are only honoured when online; offline always opens the
            // bundled page instead.
            if (UiHelper.isNetworkAvailable(Splash.this)) {
                Intent intent = getIntent();

                // Intent data takes precedence over EXTRA_TEXT; a non-web scheme leaves the stored
                // URL unchanged.
                if (intent.getData() != null) {
                    // Rebuild the deep link URL from its parts, keeping the path, query and
                    // fragment encoded as they came
                    String deeplinkScheme = intent.getData().getScheme();
                    String deeplinkHost = intent.getData().getHost();
                    // Uri.getPort returns -1 when the link has no port, so the > 0 test drops it;
                    // a port of 8080 appends ":8080" after the host.
                    int deeplinkPort = intent.getData().getPort();
                    String deeplinkPath = intent.getData().getEncodedPath();
                    String deeplinkQuery = intent.getData().getEncodedQuery();
                    String deeplinkFragment = intent.getData().getEncodedFragment();

                    // Encoded path, query and fragment are appended as received, so
                    // percent-escapes are not decoded and re-encoded on the way through.
                    if (isWebScheme(deeplinkScheme)) {
                        webUrl = deeplinkScheme + "://";
                        if (deeplinkHost != null && !deeplinkHost.equals("")) {
                            webUrl = webUrl + deeplinkHost;
                        }
                        if (deeplinkPort > 0) {
                            webUrl = webUrl + ":" + deeplinkPort;
                        }
                        if (deeplinkPath != null && !deeplinkPath.equals("")) {
                            webUrl = webUrl + deeplinkPath;
                        }
                        if (deeplinkQuery != null && !deeplinkQuery.equals("")) {
                            webUrl = webUrl + "?" + deeplinkQuery;
                        }
                        if (deeplinkFragment != null && !deeplinkFragment.equals("")) {
                            webUrl = webUrl + "#" + deeplinkFragment;
                        }
                    }
                } else {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText != null && !sharedText.equals("")) {
                        Pattern pattern = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&/=]*)");
                        Matcher matcher = pattern.matcher(sharedText);
                        if (matcher.find()) {
                            webUrl = matcher.group(0);
                        }
                    }

                }
            } else {
                // İnternet erişimi yok
                webUrl = "file:///android_asset/index_" + getString(R.string.app_lang) + ".html";
            }

            // Get Splash Data
            new Thread(new Runnable() {
                // The request runs off the main thread because sendPost blocks; its result is
                // passed back through runOnUiThread since dialogs and starting activities need the
                // UI thread.
                public void run() {

                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("DeviceNo", String.valueOf(deviceNo));
                    postDataParams.put("DeviceHash", deviceHash);
                    postDataParams.put("Token", UiHelper.getToken(Splash.this));
                    postDataParams.put("UserID", UiHelper.getUserId(Splash.this));

                    // Endpoint is the server resource plus the version resource plus "/start.php";
                    // the two trailing arguments are passed as null.
                    final String response = new HttpRequest().sendPost(
                            getString(R.string.app_server) + getString(R.string.app_version) + "/start.php", postDataParams, null, null);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // An empty or "error" reply is treated as no connection and goes
                            // straight on with the already chosen URL.
                            if (response.equals("") || response.equals("error")) {
                                // İnternet erişimi yok
                                openWebBrowser();
                            } else {
                                // İnternet erişimi var
                                try {
                                    // A malformed reply or any missing key throws into the catch
                                    // below, which still opens the browser; apply() is then never
                                    // reached, so none of the reply's values are stored.
                                    JSONObject startData = new JSONObject(response);

                                    updateStatus = startData.getBoolean("updateStatus");
                                    updateServer = startData.getString("updateServer");
                                    updateMessage = startData.getString("updateMessage");

                                    // DeviceNo
                                    deviceNo = startData.getLong("DeviceNo");
                                    deviceHash = startData.getString("DeviceHash");

                                    prefsEditor.putLong("DeviceNo", deviceNo);
                                    prefsEditor.putString("DeviceHash", deviceHash);

                                    // With isRemoveAds set, the ad count is forced to 0 and both
                                    // ad types off, yet the ids are still read, so the reply must
                                    // carry those keys here too.
                                    if (prefs.getBoolean("isRemoveAds", false)) {

                                        // Reklamları Kaldır
                                        // ADS
                                        prefsEditor.putInt("AdsCount", 0);
                                        // ADMOB PUBLISHER
                                        prefsEditor.putString("AdMobPublisherId", startData.getString("AdMobPublisherId"));
                                        // ADMOB PROPERTIES
                                        prefsEditor.putBoolean("AdMobBannerAds", false);
                                        prefsEditor.putString("AdMobBannerAdUnitId", startData.getString("AdMobBannerAdUnitId"));
                                        prefsEditor.putBoolean("AdMobInterstitialAds", false);
                                        prefsEditor.putString("AdMobInterstitialAdUnitId", startData.getString("AdMobInterstitialAdUnitId"));

                                    } else {

                                        // ADS
                                        prefsEditor.putInt("AdsCount", startData.getInt("AdsCount"));
                                        // ADMOB PUBLISHER
                                        prefsEditor.putString("AdMobPublisherId", startData.getString("AdMobPublisherId"));
                                        // ADMOB PROPERTIES
                                        prefsEditor.putBoolean("AdMobBannerAds", startData.getBoolean("AdMobBannerAds"));
                                        prefsEditor.putString("AdMobBannerAdUnitId", startData.getString("AdMobBannerAdUnitId"));
                                        prefsEditor.putBoolean("AdMobInterstitialAds", startData.getBoolean("AdMobInterstitialAds"));
                                        prefsEditor.putString("AdMobInterstitialAdUnitId", startData.getString("AdMobInterstitialAdUnitId"));

                                    }

                                    // apply() writes asynchronously; later reads through prefs
                                    // already see the new values.
                                    prefsEditor.apply();

                                    // If the activity is already finishing, for example because
                                    // the user left while the request ran, no dialog or navigation
                                    // is attempted.
                                    if (!isFinishing()) {

                                        // The prompt is cancelable, so it has three exits: update,
                                        // not now, and back or outside touch through onCancel;
                                        // each of them leads on.
                                        if (updateStatus) {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Splash.this);
                                            alertDialogBuilder.setTitle(R.string.app_name);
                                            alertDialogBuilder.setMessage(updateMessage);
                                            alertDialogBuilder.setCancelable(true);

                                            alertDialogBuilder.setPositiveButton(getString(R.string.main_Update),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // With an empty update address it just continues
                                                        // into the browser; otherwise the address is opened
                                                        // in a viewer and this activity finishes without
                                                        // starting Main.
                                                        if (!updateServer.equals("")) {
                                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                                            i.setData(Uri.parse(updateServer));
                                                            startActivity(i);
                                                            finish();
                                                        } else {
                                                            openWebBrowser();
                                                        }
                                                    }
                                                });
                                            alertDialogBuilder.setNegativeButton(getString(R.string.main_NotNow),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        openWebBrowser();
                                                    }
                                                });
                                            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    openWebBrowser();
                                                }
                                            });

                                            // show alert
                                            alertDialogBuilder.show();
                                        } else {
                                            openWebBrowser();
                                        }
                                    }
                                } catch (Exception e) {
                                    openWebBrowser();
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            // No license acceptance stored yet, so only the dialog is shown and no URL or request
            // is prepared.
            showLicenseDialog();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the non-cancelable license dialog, so only its two buttons close it: Continue records
     * acceptance and restarts, Exit finishes the activity.
     */
    private void showLicenseDialog() {
        // Alerts
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                acceptLicense();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.license_agreement_Title));
        builder.setView(R.layout.dialog_license_agreement);
        builder.setPositiveButton(getString(R.string.license_agreement_Continue), okListener);
        builder.setNegativeButton(getString(R.string.license_agreement_Exit), cancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The message view is looked up only after show(), once the custom layout has been
        // inflated into the dialog.
        TextView message = alertDialog.findViewById(R.id.message);

        if (message != null) {
            message.setText(getString(R.string.license_agreement_Message));
            // Each call turns occurrences of one phrase inside the message into a link to a fixed
            // page on the app's website.
            addPolicyLink(message, getString(R.string.license_agreement_PrivacyPolicy),
                getString(R.string.app_website) + "/privacy/android");
            addPolicyLink(message, getString(R.string.license_agreement_TermsOfUse), getString(R.string.app_website) + "/terms/android");
        }

    }

    /**
     * Broadcasts the start URL on the WebBrowserGo action, starts Main with the same URL and
     * finishes so Splash is not left on the back stack; the isFinishing guard makes any later
     * call, such as a second dialog callback, do nothing.
     */
    private void openWebBrowser() {
        if (!isFinishing()) {
            Intent intent = new Intent();
            intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
            intent.putExtra("WebUrl", webUrl);
            sendBroadcast(intent);

            Intent i = new Intent(Splash.this, Main.class);
            i.putExtra("WebUrl", webUrl);
            startActivity(i);
            finish();
        }
    }

    /**
     * True only for "http" or "https" in any letter case; null gives false.
     */
    private static boolean isWebScheme(String scheme) {
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * Restarting Splash lets onCreate run again and take the normal path, since the flag is
     * already visible in memory even though apply() writes it later.
     */
    private void acceptLicense() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        editor.apply();

        startActivity(new Intent(Splash.this, Splash.class));
        finish();
    }

    /**
     * The phrase is compiled as a regular expression, so any regex metacharacters in the string
     * act as such; the transform filter ignores the matched text and returns url, so every match
     * links to the same address.
     */
    private void addPolicyLink(TextView tv, final String pattern, final String url) {

        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String matchedText) {
                return url;
            }
        };

        Pattern policyPattern = Pattern.compile(pattern);
        Linkify.addLinks(tv, policyPattern, null, null, transformFilter);

    }

}
