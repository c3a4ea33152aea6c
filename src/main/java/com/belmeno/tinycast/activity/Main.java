/*
 * Turns a WebView into a media-finding browser: it watches every request a page makes, picks out
 * video, audio, playlist and subtitle URLs, and offers them for local playback, download or
 * casting to a TV. Requests flow from the WebViewClient into interceptRequest and
 * handleUrlOverride, which pass recognised URLs to addMediaLink; that method probes each URL on a
 * worker thread and fills the shared synchronized mediaList, and a one-second timer started in
 * onResume reads that list to show or hide the media-count button. Connect SDK discovery and
 * device listeners set the static CastCommunicationService.connectedDevice, which updateCastIcon,
 * toggleCast and syncCastUserAgent all read. Banner and interstitial ads load only after a consent
 * check. resetBrowserState runs before each navigation so that the media and subtitle lists only
 * hold items from the current page.
 */
package com.belmeno.tinycast.activity;

import app.browser.media.model.MediaItem;
import app.browser.media.model.MediaListAdapter;
import app.browser.media.model.SubtitleItem;
import app.browser.media.model.SuggestionAdapter;
import app.browser.media.model.SuggestionItem;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.WebAppSession;
import com.crashlytics.android.Crashlytics;
import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.AdBlocker;
import com.belmeno.tinycast.functions.CustomWebView;
import com.belmeno.tinycast.functions.MediaCaster;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.functions.PlayerLauncher;
import com.belmeno.tinycast.functions.RegexHelper;
import com.belmeno.tinycast.functions.HttpRequest;
import com.belmeno.tinycast.functions.SleepHelper;
import com.belmeno.tinycast.functions.UiHelper;
import com.belmeno.tinycast.playertype.BackgroundPlayer;
import com.belmeno.tinycast.playertype.PopupPlayer;
import com.belmeno.tinycast.service.CastCommunicationService;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript is enabled in onCreate and several newer-API calls sit behind SDK_INT checks, so
 * these two lint warnings are silenced for the whole activity rather than per call.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class Main extends AppCompatActivity
{
    // Prefixes that handleUrlOverride tests with startsWith to choose how a navigation is handled;
    // the web schemes stop at the colon, so each matches only its own scheme.
    private static final String WEB_SCHEME_HTTP = "http:";
    private static final String WEB_SCHEME_HTTPS = "https:";
    private static final String WEB_SCHEME_RTSP = "rtsp://";
    private static final String WEB_SCHEME_RTMP = "rtmp://";
    private static final String APPLICATION_SCHEME_MARKET = "market://";
    // When a Play Store handler resolves, handleUrlOverride swaps this web prefix for the market
    // scheme, so a store web link opens in the store app instead of the browser.
    private static final String APPLICATION_URL_PLAYSTORE = "https://play.google.com/store/apps/details?";
    // Both the web form and the intent form of a maps link are caught, and each is handed to an
    // external ACTION_VIEW activity.
    private static final String APPLICATION_URL_GOOGLEMAPS = "https://maps.google.";
    private static final String APPLICATION_URL_GOOGLEMAPSINTENT = "intent://maps.google.";
    // Wait between stopping and restarting discovery in toggleCast when no device has been found,
    // so the restarted scan begins fresh.
    private static final int SSDP_TIMEOUT_MS = 2000;
    // Delay before the first intro tap target, leaving the layout time to be measured so the
    // targets can be placed.
    private static final int INTRO_SHOW_DELAY_MS = 500;
    // Appended to getPackageName() to form the two broadcast actions registered in onCreate, so
    // only broadcasts carrying this package's prefix reach the receivers.
    private static final String WEB_INTENT_CLEAR = ".receiver.WebBrowserClearData";
    private static final String WEB_INTENT_LOAD = ".receiver.WebBrowserGo";
    // Read by interceptRequest on WebView worker threads; the action-bar toggle flips it and saves
    // it as BlockAds.
    boolean blockAds;
    private String homePage;
    // User agent stored for the connected cast device under a key built from its name;
    // syncCastUserAgent sets it and leaves it null when nothing is stored yet.
    private String castUserAgent;
    // The agent last passed to setUserAgent; every media link and subtitle records it, so a player
    // can fetch the stream with the same identity as the page.
    private String userAgent;
    // Poster image passed along when casting; resetBrowserState clears it to "" and only the OK.ru
    // handler fills it.
    private String posterUrl;
    SharedPreferences prefs;
    AdBlocker adBlocker;
    private int sdkVersion;
    private Handler uiHandler;
    // The pending suggestion request; keeping a reference lets each keystroke cancel the previous
    // one so that only the last pause in typing triggers a fetch.
    private Runnable searchRunnable;
    private DiscoveryManager discoveryManager;
    private DevicePicker devicePicker;
    // Comes from the Connect SDK DevicePicker, which returns the platform dialog type, unlike the
    // appcompat pairing and PIN dialogs below.
    private android.app.AlertDialog pickerDialog;
    private AlertDialog pinDialog;
    private AlertDialog pairingDialog;
    private CustomWebView webView;
    private TextView titleView;
    private EditText addressField;
    private RelativeLayout addressLayout;
    private RelativeLayout mediaListLayout;
    private TextView mediaListCountView;
    private ListView suggestionList;
    private SuggestionAdapter suggestionAdapter;
    FrameLayout contentFrame;
    ProgressBar progressBar;
    // Created in onResume and cancelled in onPause, so the media-button refresh only runs while
    // the activity is in the foreground.
    private Timer refreshTimer;
    // While true, the media button stays hidden on YouTube hosts and the YouTube lookup branch in
    // interceptRequest is skipped.
    private boolean showYoutubeMedia = true;
    // Number of onResume calls between interstitials, read from AdsCount with a default of 5; zero
    // or less turns the interstitial off in showInterstitialAd.
    private int adsCount;
    // Counts down once per onResume; an interstitial is shown when it reaches zero or below, and
    // it is then reset to adsCount.
    private int adCounter = 0;
    private boolean bannerAdsEnabled = false;
    private RelativeLayout adContainer;
    private AdView bannerAd;
    private String bannerAdUnitId;
    private InterstitialAd interstitialAd;
    private String interstitialAdUnitId;
    // Besides the setting, this flag marks "not loading": it goes false while an interstitial
    // request is in flight and back to true when the load succeeds or fails.
    private boolean interstitialAdsEnabled = false;
    private Handler adHandler;
    // Cached by isCastConnected so that the OK.ru worker thread can choose the cast user agent
    // without touching the device object.
    private boolean castConnected = false;
    // True when a device is connected or discovery has found any device; toggleCast opens the
    // picker only when this is set.
    private boolean castAvailable = false;
    private boolean desktopUserAgent = false;
    // Read by onCreateOptionsMenu; setAddressBarMode clears it while the address field is being
    // edited, so the menu hides and the field can use the full bar.
    private boolean menuVisible = true;
    // True from finger down until 500 ms after lift; handleUrlOverride only opens the store, phone
    // or mail apps while it is set, so navigations scripted without a touch are held back.
    private boolean touching = false;
    private boolean titleVisible = true;
    private boolean playStoreInstalled = false;
    // Counts app-link navigations that were refused because no touch was active, stopping at 3;
    // once it reaches 3, even touch-driven launches are refused until resetBrowserState sets it
    // back to 0.
    private int redirectCount = 0;
    // Reference scroll position for the nav bar's show and hide hysteresis in the scroll callback.
    private int scrollOffset = 0;
    private boolean navVisible = true;
    private ConsentInformation consentInfo;
    private boolean darkTheme = false;
    // Both menu items are captured in onCreateOptionsMenu and stay null until the menu is first
    // built, so users such as the intro chain and updateCastIcon check for null first.
    MenuItem refreshItem = null;
    private MenuItem castItem = null;
    // Lets other components send this activity a URL to open; only network URLs or the saved home
    // page are loaded, and anything else is ignored.
    BroadcastReceiver loadUrlReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("WebUrl");
            if (url != null && (URLUtil.isNetworkUrl(url) || url.equals(homePage)))
            {
                webView.loadUrl(url);
            }
        }
    };
    // Worker threads from addMediaLink write to this list, so it is synchronized; new items go to
    // index 0, and readers iterate over a copy to avoid concurrent modification.
    private List<MediaItem> mediaList = Collections.synchronizedList(new ArrayList<MediaItem>());
    // Only touched on the UI thread; it is cleared and refilled in place because suggestionAdapter
    // holds this same list instance.
    private List<SuggestionItem> suggestions = new ArrayList<>();
    // Normalised URLs already handed to addMediaLink; this is the duplicate check that stops one
    // stream from being probed twice while a page keeps requesting it.
    private List<String> seenMediaUrls = Collections.synchronizedList(new ArrayList<String>());
    // Subtitle items and their URLs, kept apart so addSubtitle can check for duplicates by URL;
    // both are serialised into SubtitleList when a media item is picked.
    private List<SubtitleItem> subtitleList = Collections.synchronizedList(new ArrayList<SubtitleItem>());
    private List<String> subtitleUrls = Collections.synchronizedList(new ArrayList<String>());
    // Clears history, cache, cookies and form data on request from elsewhere in the app, through
    // the package-prefixed action registered in onCreate.
    BroadcastReceiver clearDataReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            clearBrowsingData(context);
        }
    };
    // Reacts to connection and pairing events of whichever device is stored in
    // CastCommunicationService.connectedDevice; it is attached in the picker and auto-connect
    // paths and detached on every teardown.
    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener()
    {
        @Override
        public void onDeviceReady(ConnectableDevice device)
        {
            // Saving the id here is what lets discoveryListener reconnect to this device
            // automatically the next time it is found.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastDeviceID", device.getId());
            editor.apply();

            // Pairing is finished once the device is ready, so any pairing prompt still on screen
            // is closed.
            if (pairingDialog.isShowing())
            {
                pairingDialog.dismiss();
            }
            if (pinDialog.isShowing())
            {
                pinDialog.dismiss();
            }

            // The receiver app to launch depends on which service the device exposes; the first
            // matching service wins, and devices with none of the three, such as DLNA or Roku,
            // skip the launch.
            String appId = null;
            if (device.getServiceByName("webOS TV") != null)
            {
                appId = getString(R.string.applicationID_WebOS);
            }
            else if (device.getServiceByName("Chromecast") != null)
            {
                CastService.setApplicationID(getString(R.string.applicationID_Chromecast));
                appId = CastService.getApplicationID();
            }
            else if (device.getServiceByName("AirPlay") != null)
            {
                appId = "http://www.example.com/";
            }

            // With no receiver app the user agent is synced at once; otherwise the sync waits for
            // the web app to launch, and a launch error leaves the service unstarted.
            if (appId == null)
            {
                syncCastUserAgent();
            }
            else
            {
                WebAppLauncher launcher = device.getCapability(WebAppLauncher.class);
                if (launcher != null)
                {
                    launcher.launchWebApp(appId, false, new WebAppSession.LaunchListener()
                    {
                        @Override
                        public void onSuccess(WebAppSession webAppSession)
                        {
                            syncCastUserAgent();
                        }

                        @Override
                        public void onError(ServiceCommandError e) { }
                    });
                }
            }
        }

        // A first-screen pairing only needs confirmation on the TV, while PIN and mixed pairings
        // need a code typed into pinDialog, which sends it with sendPairingKey.
        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType)
        {
            switch (pairingType)
            {
                case FIRST_SCREEN:
                    pairingDialog.show();
                    break;
                case PIN_CODE:
                case MIXED:
                    pinDialog.show();
                    break;
                case NONE:
                default: break;
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) { }

        // Full teardown: stop the service, detach this listener, disconnect if still linked, then
        // clear the static reference so isCastConnected reports false before the icon is
        // refreshed.
        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error)
        {
            stopService(new Intent(Main.this, CastCommunicationService.class));
            if (CastCommunicationService.connectedDevice != null)
            {
                CastCommunicationService.connectedDevice.removeListener(deviceListener);
                CastCommunicationService.connectedDevice.getListeners().clear();
                if (CastCommunicationService.connectedDevice.isConnected())
                {
                    CastCommunicationService.connectedDevice.disconnect();
                }
                CastCommunicationService.connectedDevice = null;
            }
            updateCastIcon();
        }

        // The device has already dropped the link, so unlike the failure path there is no
        // disconnect call; open pairing prompts are closed and the shared reference is cleared.
        @Override
        public void onDeviceDisconnected(ConnectableDevice device)
        {
            if (pairingDialog.isShowing())
            {
                pairingDialog.dismiss();
            }
            if (pinDialog.isShowing())
            {
                pinDialog.dismiss();
            }
            stopService(new Intent(Main.this, CastCommunicationService.class));
            if (CastCommunicationService.connectedDevice != null)
            {
                CastCommunicationService.connectedDevice.removeListener(deviceListener);
                CastCommunicationService.connectedDevice.getListeners().clear();
                CastCommunicationService.connectedDevice = null;
            }
            updateCastIcon();
        }
    };
    // Keeps the cast icon in step with discovery and reconnects to the last used device when it
    // reappears.
    private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener()
    {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device)
        {
            // Auto-connect needs the AutoConnect setting (on by default), a found device whose id
            // equals the one saved in onDeviceReady, and no current connection.
            String lastDeviceID = prefs.getString("lastDeviceID", "");
            if (prefs.getBoolean("AutoConnect", true) && lastDeviceID != null)
            {
                if (lastDeviceID.equals(device.getId()))
                {
                    if (!isCastConnected())
                    {
                        if (pickerDialog != null)
                        {
                            pickerDialog.dismiss();
                        }
                        // Same connect sequence as the picker: listeners are cleared first so only
                        // deviceListener reacts, the pairing type is reset, and the picker is told
                        // which device was picked.
                        CastCommunicationService.connectedDevice = device;
                        CastCommunicationService.connectedDevice.getListeners().clear();
                        CastCommunicationService.connectedDevice.addListener(deviceListener);
                        CastCommunicationService.connectedDevice.setPairingType(null);
                        CastCommunicationService.connectedDevice.connect();
                        devicePicker.pickDevice(CastCommunicationService.connectedDevice);
                    }
                }
            }
            updateCastIcon();
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device)
        {
            updateCastIcon();
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device)
        {
            // Only the removal of the device currently in use causes a teardown; other removals
            // just refresh the icon.
            if (CastCommunicationService.connectedDevice == device)
            {
                stopService(new Intent(Main.this, CastCommunicationService.class));
                if (CastCommunicationService.connectedDevice != null)
                {
                    CastCommunicationService.connectedDevice.removeListener(deviceListener);
                    CastCommunicationService.connectedDevice.getListeners().clear();
                    if (CastCommunicationService.connectedDevice.isConnected())
                    {
                        CastCommunicationService.connectedDevice.disconnect();
                    }
                    CastCommunicationService.connectedDevice = null;
                }
            }
            updateCastIcon();
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error)
        {
            updateCastIcon();
        }
    };

    // Expects the clicked view to sit directly inside a RelativeLayout that holds a SuggestedWord
    // TextView; the word is copied into the address field and the cursor placed at its end, so the
    // user can keep editing rather than loading at once.
    public void SuggestedOk(View view)
    {
        RelativeLayout layout = (RelativeLayout) view.getParent();
        TextView textView = layout.findViewById(R.id.SuggestedWord);
        String url = textView.getText().toString();
        addressField.setText(url);
        addressField.setSelection(addressField.getText().length());
    }

    // The banner is destroyed and rebuilt so the new layout gets a banner sized for it; pending
    // retry callbacks are dropped first so a stale retry cannot load into the destroyed view.
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (adHandler != null)
        {
            adHandler.removeCallbacksAndMessages(null);
            adHandler = null;
        }
        if (bannerAd != null)
        {
            adContainer.setVisibility(View.GONE);
            adContainer.removeView(bannerAd);
            bannerAd.setAdListener(null);
            bannerAd.destroy();
            bannerAd = null;
        }
        // Rebuilt only when banners are enabled and the container was looked up before, i.e. a
        // banner had been loaded at least once.
        if (bannerAdsEnabled && (adContainer != null))
        {
            loadBannerAd();
        }
        // An existing interstitial is replaced by a fresh one; the flag is forced true because
        // loadInterstitialAd does nothing while it is false.
        if (interstitialAd != null)
        {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
            interstitialAdsEnabled = true;
            loadInterstitialAd();
        }
    }

    // Builds the whole browser: theme, custom action bar with address field and suggestions, ad
    // setup, the WebView with its clients, broadcast receivers, nav buttons, cast discovery and
    // the one-time intro. Several later callbacks depend on this order, for example
    // setupCastDialogs runs before discovery starts because the listeners use those dialogs.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // All app settings live in the private "DB" preferences; the theme flag must be read here
        // because setTheme only works before setContentView.
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        Fabric.with(this, new Crashlytics());
        MobileAds.initialize(this, getString(R.string.admob_appid));
        if (darkTheme)
        {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_main);
        // Window setup is delegated to UiHelper, called with true, right after the content view
        // exists.
        UiHelper.setupWindow(true, getWindow());
        uiHandler = new Handler();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LayoutInflater inflater = LayoutInflater.from(this);
            // The action bar shows a custom view that holds both the page title and a hidden
            // address field; setAddressBarMode swaps between them.
            View view = inflater.inflate(R.layout.custom_actionbar, null);
            actionBar.setCustomView(view, params);
            // The custom view's parent is the Toolbar; zeroing its insets lets the title and
            // address field span the full width.
            Toolbar toolbar = (Toolbar) view.getParent();
            toolbar.setContentInsetsAbsolute(0, 0);
            titleView = view.findViewById(R.id.webTitle);
            titleView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setAddressBarMode(false);
                }
            });
            addressLayout = view.findViewById(R.id.webAdressLayout);
            addressField = view.findViewById(R.id.webAdress);
            // Enter on key-down loads the typed text through loadUserInput, which decides between
            // URL and search; returning true stops the key reaching the field.
            addressField.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
                {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_ENTER:
                                loadUserInput(addressField.getText().toString());
                                return true;
                            default: break;
                        }
                    }
                    return false;
                }
            });
            // Losing focus switches back to title mode and hides the suggestions, so a half-typed
            // address never stays on screen.
            addressField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (!hasFocus)
                    {
                        setAddressBarMode(true);
                        suggestionList.setVisibility(View.GONE);
                    }
                }
            });
            // Each change while focused schedules a suggestion fetch 500 ms later, cancelling any
            // earlier one; typing "cat" quickly therefore makes one request for "cat", not three.
            addressField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                {
                    if (addressField.hasFocus())
                    {
                        String query = "";
                        try
                        {
                            // The query goes into a URL as a parameter, so it is URL-encoded; if
                            // encoding throws, the query stays empty and the delayed task just
                            // hides the list.
                            query = URLEncoder.encode(charSequence.toString(), "utf-8");
                        }
                        catch (Exception e) { }

                        final String finalQuery = query;
                        if (searchRunnable != null)
                        {
                            uiHandler.removeCallbacks(searchRunnable);
                        }
                        // Suggestions are requested only after typing pauses
                        searchRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The delayed task posts again to the UI handler, checks that a
                                // query exists and the field still has focus, then does the
                                // network fetch on its own thread because network calls are not
                                // allowed on the UI thread.
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (finalQuery.equals("") || !addressField.hasFocus())
                                        {
                                            suggestionList.setVisibility(View.GONE);
                                            return;
                                        }
                                        new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Fetched in toolbar XML form in the app's language;
                                                // the response is scanned with a regex below rather
                                                // than parsed as XML.
                                                final String body = new HttpRequest().fetch("http://clients1.google.com/complete/search?hl=" + getString(R.string.app_lang) + "&q=" + finalQuery + "&output=toolbar", null, null, null);
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        // Focus is checked again because the user may have
                                                        // left the field while the request was in flight;
                                                        // late results are then dropped instead of showing
                                                        // over the page.
                                                        if (addressField.hasFocus())
                                                        {
                                                            // Every data attribute of a suggestion element
                                                            // becomes one row; the adapter is notified because
                                                            // it shares the suggestions list that was just
                                                            // refilled.
                                                            final Pattern p = Pattern.compile("suggestion data=\"(.*?)\"");
                                                            final Matcher m = p.matcher(body);
                                                            suggestions.clear();
                                                            while (m.find())
                                                            {
                                                                String suggestedWord = m.group(1);
                                                                suggestions.add(new SuggestionItem(suggestedWord));
                                                            }
                                                            suggestionAdapter.notifyDataSetChanged();
                                                            suggestionList.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                });
                            }
                        };
                        uiHandler.postDelayed(searchRunnable, 500);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) { }
            });
            ImageButton closeButton = view.findViewById(R.id.closeButton);
            // A first tap on the close button empties the field and a second tap on an empty field
            // leaves edit mode.
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (addressField.getText().toString().equals(""))
                    {
                        setAddressBarMode(true);
                    }
                    else
                    {
                        addressField.setText("");
                    }
                }
            });
        }
        // Ad settings come from preferences with resource defaults; nothing is loaded until
        // requestAdConsent has a consent answer, and only when banners or interstitials are
        // enabled.
        adBlocker = new AdBlocker(this);
        adsCount = prefs.getInt("AdsCount", 5);
        bannerAdUnitId = prefs.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        interstitialAdUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);
        if (bannerAdsEnabled || interstitialAdsEnabled)
        {
            requestAdConsent();
        }
        // One loader thread, LIFO order so the most recently requested thumbnail loads first, one
        // size per image in memory, and a 50 MB disk cache with MD5 file names.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        config.threadPoolSize(1);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration imageLoaderConfig = config.build();
        ImageLoader.getInstance().init(imageLoaderConfig);
        // Checked once here; handleUrlOverride uses it to decide whether Play Store web links
        // become market links.
        playStoreInstalled = isPlayStoreInstalled();
        sdkVersion = Build.VERSION.SDK_INT;
        blockAds = prefs.getBoolean("BlockAds", true);
        homePage = prefs.getString("HomePage", getString(R.string.settings_HomePage));
        mediaListLayout = findViewById(R.id.mediaListRelativeLayout);
        mediaListCountView = findViewById(R.id.mediaListTextView);
        ImageButton listButton = findViewById(R.id.mediaListButton);
        // Opening the media list stops any background or popup playback first, then shows a dialog
        // of the detected items with a proxy checkbox whose state is remembered as UseProxy.
        listButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stopService(new Intent(Main.this, BackgroundPlayer.class));
                stopService(new Intent(Main.this, PopupPlayer.class));
                // The dialog works on a snapshot, so positions in the adapter stay valid while
                // worker threads keep adding to the live list.
                final List<MediaItem> mediaList = new ArrayList<>(Main.this.mediaList);
                AlertDialog.Builder mediaDialogBuilder = new AlertDialog.Builder(Main.this);
                mediaDialogBuilder.setView(R.layout.dialog_medialist);
                final AlertDialog mediaDialog = mediaDialogBuilder.create();
                mediaDialog.show();
                final CheckBox useProxy = mediaDialog.findViewById(R.id.useProxy);
                ListView mediaLinks = mediaDialog.findViewById(R.id.mediaLinks);
                // Both views come from the inflated dialog layout and are looked up after show(),
                // since the views only exist once the dialog has been shown.
                if (useProxy != null && mediaLinks != null)
                {
                    useProxy.setChecked(prefs.getBoolean("UseProxy", false));
                    mediaLinks.setAdapter(new MediaListAdapter(Main.this, mediaList));
                    if (darkTheme)
                    {
                        mediaLinks.setDivider(new ColorDrawable(Color.WHITE));
                    }
                    else
                    {
                        mediaLinks.setDivider(new ColorDrawable(Color.BLACK));
                    }
                    mediaLinks.setDividerHeight(2);
                    mediaLinks.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id)
                        {
                            // The page's subtitles are serialised as JSON objects with name, URL,
                            // headers and user agent, so the chosen player can read them back from
                            // SubtitleList.
                            JSONArray subtitleJsonArray = new JSONArray();
                            for (SubtitleItem subtitle : new ArrayList<>(subtitleList))
                            {
                                try
                                {
                                    JSONObject subtitleJson = new JSONObject();
                                    subtitleJson.put("SubtitleName", subtitle.getName());
                                    subtitleJson.put("SubtitleUrl", subtitle.getUrl());
                                    subtitleJson.put("Headers", subtitle.getHeaders());
                                    subtitleJson.put("UserAgent", subtitle.getUserAgent());
                                    subtitleJsonArray.put(subtitleJson);
                                } catch (Exception e) { e.printStackTrace(); }
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("SubtitleList", subtitleJsonArray.toString());
                            editor.putBoolean("UseProxy", useProxy.isChecked());
                            // commit() is synchronous, so the subtitle list and proxy choice are
                            // on disk before a player reads them; if the write fails nothing is
                            // launched and the dialog stays open.
                            if (editor.commit())
                            {
                                String title = (webView != null) && (webView.getTitle() != null) ? webView.getTitle() : "";
                                showPlayMenu(title, mediaList.get(position), useProxy.isChecked());
                                mediaDialog.dismiss();
                                // Reloading clears the media lists through resetBrowserState and
                                // lets the page fill them again.
                                reload();
                            }
                        }
                    });
                }
            }
        });
        contentFrame = findViewById(R.id.frameLayout);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);
        // A private app directory holds the WebView database used by the setDatabasePath call
        // below.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        suggestionAdapter = new SuggestionAdapter(this, suggestions);
        suggestionList = findViewById(R.id.searchSuggestion);
        suggestionList.setAdapter(suggestionAdapter);
        // Tapping a suggestion loads its text through the same URL-or-search logic as typing
        // Enter.
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                String url = suggestions.get(position).getWord();
                loadUserInput(url);
            }
        });
        // Settings tuned for media pages: JavaScript, DOM storage, pop-up windows, wide viewport
        // and zoom without on-screen controls; setUserAgent also records the agent for media
        // links.
        webView = findViewById(R.id.webBrowser);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setUseWideViewPort(true);
        setUserAgent(MediaUtils.getUserAgent(this, prefs));
        webView.setScrollbarFadingEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Cookie setup is wrapped because CookieSyncManager and CookieManager can throw while the
        // WebView provider initialises; third-party cookies are allowed so embedded players keep
        // their sessions.
        try
        {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                CookieManager.setAcceptFileSchemeCookies(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        }
        catch (Exception e) { e.printStackTrace(); }
        // Compatibility mode lets HTTPS pages load some plain-HTTP content, which embedded players
        // often need.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // From KitKat the app cache lives in the cache directory that clearCache empties; older
        // versions get no caching and plugins turned on instead.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT)
        {
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        }
        else
        {
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
        {
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        // The listener only records touch state and returns false, so scrolling and clicks still
        // reach the WebView; the flag is cleared 500 ms after lift so a navigation started by that
        // tap still counts as user-driven.
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                touching = false;
                            }
                        }, 500);
                        break;
                    default: break;
                }
                return false;
            }
        });
        // Chrome-client events go to MainWebChromeClient, constructed with this activity.
        webView.setWebChromeClient(new MainWebChromeClient(this));
        // Routes page events to the title bar and history, answers auth, resubmit and SSL prompts
        // with dialogs, and passes every resource request and navigation to interceptRequest and
        // handleUrlOverride.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                updateTitle(url, view.getTitle());
                // Each finished page is written to web history, keyed by a hash of its URL, with
                // the current time.
                MediaUtils.saveWebHistory(prefs, UiHelper.hash(view.getUrl()), view.getTitle(), "", MediaUtils.getCurrentDateTime(), view.getUrl());
            }

            // Passing a null title makes updateTitle show the raw URL until the finished page
            // supplies a title.
            @Override public void  onPageStarted (WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                updateTitle(url, null);
            }

            // The sign-in dialog hands the trimmed user name and password to the WebView; if the
            // activity window is gone the BadTokenException is caught and the request gets no
            // answer.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm)
            {
                try
                {
                    final EditText username = new EditText(Main.this);
                    final EditText password = new EditText(Main.this);
                    LinearLayout layout = new LinearLayout(Main.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(username);
                    layout.addView(password);
                    username.setHint(getString(R.string.browser_http_auth_Username));
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setTransformationMethod(new PasswordTransformationMethod());
                    password.setHint(getString(R.string.browser_http_auth_Password));
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                    builder.setTitle(getString(R.string.browser_http_auth_Signin));
                    builder.setView(layout);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.browser_http_auth_Signin, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            handler.proceed(username.getText().toString().trim(), password.getText().toString().trim());
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            handler.cancel();
                        }
                    });
                    // Cancelling the dialog with Back also cancels the auth request, so the page
                    // is not left waiting for credentials.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            handler.cancel();
                        }
                    });
                    builder.create().show();
                }
                catch (WindowManager.BadTokenException e) { e.printStackTrace(); }
            }

            @Override
            public void onFormResubmission(WebView view, final Message dontResend, final Message resend)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setTitle(getString(R.string.onformresubmission_Title));
                builder.setMessage(getString(R.string.onformresubmission_Message));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        resend.sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
            }

            // Maps the primary SSL error to a readable message, shows the host, and lets the user
            // continue or cancel the load.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                int messageId;
                switch (error.getPrimaryError())
                {
                    case SslError.SSL_DATE_INVALID:
                        messageId = R.string.notification_error_ssl_date_invalid;
                        break;
                    case SslError.SSL_EXPIRED:
                        messageId = R.string.notification_error_ssl_expired;
                        break;
                    case SslError.SSL_IDMISMATCH:
                        messageId = R.string.notification_error_ssl_idmismatch;
                        break;
                    case SslError.SSL_INVALID:
                        messageId = R.string.notification_error_ssl_invalid;
                        break;
                    case SslError.SSL_NOTYETVALID:
                        messageId = R.string.notification_error_ssl_not_yet_valid;
                        break;
                    case SslError.SSL_UNTRUSTED:
                        messageId = R.string.notification_error_ssl_untrusted;
                        break;
                    default:
                        messageId = R.string.notification_error_ssl_cert_invalid;
                }
                Uri uri = Uri.parse(error.getUrl());
                final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setTitle(getString(R.string.notification_error_ssl_title));
                builder.setMessage(getString(messageId) + "\n\n" + uri.getHost() + "\n\n" + getString(R.string.notification_error_ssl_question));
                builder.setPositiveButton(getString(R.string.notification_error_ssl_continue), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(getString(R.string.notification_error_ssl_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        handler.cancel();
                    }
                });
                builder.create().show();
            }

            // Below Lollipop only this old overload exists, so it feeds every URL to
            // interceptRequest without headers; a null return lets the WebView load the resource
            // normally, and any exception falls back to that.
            @SuppressWarnings("deprecation")
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, final String url)
            {
                try
                {
                    if (sdkVersion < Build.VERSION_CODES.LOLLIPOP)
                    {
                        return interceptRequest(url, null, 0);
                    }
                }
                catch (Exception e) { }
                return null;
            }

            // From Nougat the request-based overload below handles navigations, so this one only
            // acts on older versions.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {
                if (sdkVersion < Build.VERSION_CODES.N)
                {
                    return handleUrlOverride(view, url);
                }
                return false;
            }

            // Only GET requests are inspected, and their headers go along so a Referer can be
            // copied into media links; returning null never blocks the page except for ads.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request)
            {
                try
                {
                    if (request.getMethod().equals("GET"))
                    {
                        return interceptRequest(request.getUrl().toString(), request.getRequestHeaders(), 0);
                    }
                }
                catch (Exception e) { }
                return null;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return handleUrlOverride(view, request.getUrl().toString());
            }
        });
        // File downloads are treated as media links, so a download link appears in the media list
        // rather than starting a download.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                addMediaLink(url, null, userAgent, "");
            }
        });
        // Starting from a clean state before the first load keeps the lists empty until this page
        // adds to them.
        resetBrowserState();
        // An intent may carry a start URL; without one nothing is loaded here.
        String url = getIntent().getStringExtra("WebUrl");
        if (url != null && !url.equals(""))
        {
            webView.loadUrl(url);
        }
        // Both receivers are registered with package-prefixed actions and unregistered in
        // onDestroy.
        IntentFilter clearDataIntentFilter = new IntentFilter();
        clearDataIntentFilter.addAction(getPackageName() + WEB_INTENT_CLEAR);
        registerReceiver(clearDataReceiver, clearDataIntentFilter);
        IntentFilter loadUrlIntentFilter = new IntentFilter();
        loadUrlIntentFilter.addAction(getPackageName() + WEB_INTENT_LOAD);
        registerReceiver(loadUrlReceiver, loadUrlIntentFilter);
        final LinearLayout navLayout = findViewById(R.id.nav_Layout);
        // Hides the nav bar after scrolling down one bar height and shows it after scrolling up
        // one bar height or reaching the top. With a 100 px bar: it hides at t=150 and
        // scrollOffset becomes 0; further down events move scrollOffset along (say to 200);
        // scrolling back up to t=100 or less brings it back.
        webView.setOnScrollChangedCallback(new CustomWebView.ScrollChangedCallback()
        {
            @Override
            public void onScrolled(int l, int t)
            {
                // t == 0 always shows the bar at the top of the page, however small the last move
                // was.
                if ((scrollOffset >= t) && ((t == 0) || ((scrollOffset - t) >= navLayout.getHeight())))
                {
                    if (!navVisible)
                    {
                        navVisible = true;
                        navLayout.setVisibility(View.VISIBLE);
                        // The max value makes the next scroll event take the first branch and copy
                        // t into scrollOffset, resyncing the reference after showing.
                        scrollOffset = Integer.MAX_VALUE;
                    }
                    else
                    {
                        scrollOffset = t;
                    }
                }
                else if ((t - scrollOffset) >= navLayout.getHeight())
                {
                    if (navVisible)
                    {
                        navVisible = false;
                        navLayout.setVisibility(View.GONE);
                        // Resetting to 0 makes the next downward event take the second branch and
                        // copy t, so the reference catches up after hiding.
                        scrollOffset = 0;
                    }
                    else
                    {
                        scrollOffset = t;
                    }
                }
            }
        });
        // The bin button hides itself and wipes all browsing data; it is handed to the WebView
        // through setBinLayout.
        ImageButton binButton = findViewById(R.id.BinButton);
        binButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.setVisibility(View.GONE);
                clearBrowsingData(Main.this);
            }
        });
        webView.setBinLayout(binButton);
        ImageButton imageButton = findViewById(R.id.nav_Back);
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });
        imageButton = findViewById(R.id.nav_Bookmark);
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (webView != null)
                {
                    Intent intent = new Intent(Main.this, Bookmark.class);
                    intent.putExtra("WebTitle", webView.getTitle());
                    intent.putExtra("WebUrl", webView.getUrl());
                    startActivity(intent);
                }
            }
        });
        imageButton = findViewById(R.id.nav_Forward);
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goForward();
            }
        });
        // Going home clears the media and subtitle lists first, the same as other navigations.
        imageButton = findViewById(R.id.nav_HomePage);
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetBrowserState();
                webView.loadUrl(homePage);
            }
        });
        // Downloads need storage permission; without it a permission dialog is shown instead.
        imageButton = findViewById(R.id.nav_Record);
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MediaUtils.hasStoragePermission(Main.this))
                {
                    Intent intent = new Intent(Main.this, Downloads.class);
                    startActivity(intent);
                }
                else
                {
                    MediaUtils.showPermissionDialog(Main.this);
                }
            }
        });
        // In dark theme the two floating buttons get the dark circle background.
        if (darkTheme)
        {
            binButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_circle_dark));
            listButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_circle_dark));
        }
        // Discovery with pairing turned on, Cast, DLNA, FireTV and Roku services registered, and
        // SSDP used for both DLNA and Roku.
        DiscoveryManager.init(getApplicationContext());
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.addListener(discoveryListener);
        discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        discoveryManager.registerDeviceService(CastService.class, CastDiscoveryProvider.class);
        discoveryManager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
        discoveryManager.registerDeviceService(FireTVService.class, FireTVDiscoveryProvider.class);
        discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
        // The dialogs must exist before discovery starts, because deviceListener calls isShowing
        // on them.
        setupCastDialogs();
        // Discovery starts 2 s after creation and is skipped if the activity is already finishing.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if ((discoveryManager != null) && !isFinishing())
                {
                    discoveryManager.start();
                }
            }
        }, 2000);
        // A one-time walkthrough in which each target's callback opens the next. The flag is
        // cleared only in the last callback, and the menu targets need both menu items, so if the
        // menu has not been built the walkthrough ends early and runs again on the next launch.
        if (prefs.getBoolean("ShowIntro_Main", true))
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    MediaUtils.showTapTarget
                    (
                        Main.this, R.id.nav_Back,
                        getString(R.string.intro_main_Back_Title),
                        getString(R.string.intro_main_Back),
                        new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message message)
                            {
                                MediaUtils.showTapTarget
                                (
                                    Main.this, R.id.nav_Forward,
                                    getString(R.string.intro_main_Forward_Title),
                                    getString(R.string.intro_main_Forward),
                                    new Handler.Callback()
                                    {
                                        @Override
                                        public boolean handleMessage(Message message)
                                        {
                                            MediaUtils.showTapTarget
                                            (
                                                Main.this, R.id.nav_HomePage,
                                                getString(R.string.intro_main_HomePage_Title),
                                                getString(R.string.intro_main_HomePage),
                                                new Handler.Callback()
                                                {
                                                    @Override
                                                    public boolean handleMessage(Message message)
                                                    {
                                                        MediaUtils.showTapTarget
                                                        (
                                                            Main.this, R.id.nav_Bookmark,
                                                            getString(R.string.intro_main_Bookmark_Title),
                                                            getString(R.string.intro_main_Bookmark),
                                                            new Handler.Callback()
                                                            {
                                                                @Override
                                                                public boolean handleMessage(Message message)
                                                                {
                                                                    MediaUtils.showTapTarget
                                                                    (
                                                                        Main.this, R.id.nav_Record,
                                                                        getString(R.string.intro_main_Record_Title),
                                                                        getString(R.string.intro_main_Record),
                                                                        new Handler.Callback()
                                                                        {
                                                                            @Override
                                                                            public boolean handleMessage(Message message)
                                                                            {
                                                                                // The refresh and cast targets are menu items, known
                                                                                // only after onCreateOptionsMenu has run.
                                                                                if ((castItem != null) && (refreshItem != null))
                                                                                {
                                                                                    MediaUtils.showTapTarget
                                                                                    (
                                                                                        Main.this, refreshItem.getItemId(),
                                                                                        getString(R.string.intro_main_Reflesh_Title),
                                                                                        getString(R.string.intro_main_Reflesh),
                                                                                        new Handler.Callback()
                                                                                        {
                                                                                            @Override
                                                                                            public boolean handleMessage(Message message)
                                                                                            {
                                                                                                MediaUtils.showTapTarget
                                                                                                (
                                                                                                    Main.this, castItem.getItemId(),
                                                                                                    getString(R.string.intro_main_Cast_Title),
                                                                                                    getString(R.string.intro_main_Cast),
                                                                                                    new Handler.Callback()
                                                                                                    {
                                                                                                        @Override
                                                                                                        public boolean handleMessage(Message message)
                                                                                                        {
                                                                                                            SharedPreferences.Editor editor = prefs.edit();
                                                                                                            editor.putBoolean("ShowIntro_Main", false);
                                                                                                            editor.apply();
                                                                                                            return false;
                                                                                                        }
                                                                                                    }
                                                                                                );
                                                                                                return false;
                                                                                            }
                                                                                        }
                                                                                    );
                                                                                }
                                                                                return false;
                                                                            }
                                                                        }
                                                                    );
                                                                    return false;
                                                                }
                                                            }
                                                        );
                                                        return false;
                                                    }
                                                }
                                            );
                                            return false;
                                        }
                                    }
                                );
                                return false;
                            }
                        }
                    );
                }
            }, INTRO_SHOW_DELAY_MS);
        }
    }

    // Items are read by position: 0 refresh, 1 cast, 5 ad blocking, 6 user agent, 8 battery
    // optimisation; reordering main_menu breaks these lookups. All items follow menuVisible, so
    // the menu disappears while the address field is edited.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        for (int i = 0; i < menu.size(); i++)
        {
            menu.getItem(i).setVisible(menuVisible);
        }
        refreshItem = menu.getItem(0);
        MenuItem adMenu = menu.getItem(5);
        if (adMenu.isCheckable())
        {
            adMenu.setChecked(blockAds);
        }
        MenuItem uaMenu = menu.getItem(6);
        if (uaMenu.isCheckable())
        {
            uaMenu.setChecked(desktopUserAgent);
        }
        // The battery optimisation item is hidden once optimisation is already disabled for the
        // app.
        if (UiHelper.isBatteryOptimizationDisabled(this))
        {
            MenuItem batteryOptimizationMenu = menu.getItem(8);
            batteryOptimizationMenu.setVisible(false);
        }
        castItem = menu.getItem(1);
        updateCastIcon();
        return true;
    }

    // Releases ads, receivers, the picker and discovery. The device listener is detached here, and
    // discovery is not stopped when the connected device's service names equal FireTV.
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (adHandler != null)
        {
            adHandler.removeCallbacksAndMessages(null);
            adHandler = null;
        }
        if (bannerAd != null)
        {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (interstitialAd != null)
        {
            interstitialAd = null;
        }
        // Each unregister sits in its own try so that a receiver that was never registered does
        // not stop the cleanup of the other.
        try
        {
            unregisterReceiver(clearDataReceiver);
        } catch (Exception e) { e.printStackTrace(); }
        try
        {
            unregisterReceiver(loadUrlReceiver);
        } catch (Exception e) { e.printStackTrace(); }
        if (pickerDialog != null)
        {
            pickerDialog.dismiss();
        }
        if (CastCommunicationService.connectedDevice != null)
        {
            CastCommunicationService.connectedDevice.removeListener(deviceListener);
            CastCommunicationService.connectedDevice.getListeners().clear();
        }
        // DiscoveryManager.destroy runs before the local instance is stopped and released below.
        DiscoveryManager.destroy();
        if (discoveryManager != null)
        {
            discoveryManager.removeListener(discoveryListener);
            if
            (
                (CastCommunicationService.connectedDevice == null) ||
                (!CastCommunicationService.connectedDevice.isConnected()) ||
                (!CastCommunicationService.connectedDevice.getConnectedServiceNames().equals("FireTV"))
            )
            {
                discoveryManager.stop();
            }
            discoveryManager.onDestroy();
            discoveryManager = null;
        }
    }

    // Back first leaves address editing, then goes back in page history; only when neither applies
    // does the default close the activity.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (!titleVisible)
                {
                    setAddressBarMode(true);
                    return true;
                }
                // The current-index check stops Back from going to an entry before the first page.
                if (webView.canGoBack() && (webView.copyBackForwardList().getCurrentIndex() > 0))
                {
                    goBack();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Every menu action returns true as handled; several actions that change page behaviour reload
    // so the media lists are rebuilt under the new setting.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_Reflesh:
                // While contentFrame is shown the refresh item stops the load; otherwise it
                // reloads.
                if (contentFrame.getVisibility() == View.VISIBLE)
                {
                    webView.stopLoading();
                }
                else
                {
                    reload();
                }
                break;
            case R.id.action_Cast:
                toggleCast();
                break;
            case R.id.action_AdBlock:
                if (item.isCheckable())
                {
                    // The new state is the inverse of the current check mark; it is saved and the
                    // page reloads so interceptRequest applies it from the first request.
                    blockAds = !item.isChecked();
                    item.setChecked(blockAds);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("BlockAds", blockAds);
                    editor.apply();
                    reload();
                }
                break;
            // The desktop agent comes from resources and the default from MediaUtils; a reload
            // makes the page see the change.
            case R.id.action_ChangeUserAgent:
                if (item.isCheckable())
                {
                    desktopUserAgent = !item.isChecked();
                    item.setChecked(desktopUserAgent);
                    if (desktopUserAgent)
                    {
                        setUserAgent(getString(R.string.settings_DesktopUserAgent));
                    }
                    else
                    {
                        setUserAgent(MediaUtils.getUserAgent(this, prefs));
                    }
                    reload();
                    break;
                }
                // A non-checkable item falls through to the feedback action
            case R.id.action_Feedback:
                Intent intentmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.app_mail), null));
                intentmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intentmail.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intentmail, getString(R.string.action_Feedback)));
                break;
            case R.id.action_SetHomePage:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.sethomepage_Title));
                builder.setMessage(webView.getUrl());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The URL is read again when OK is pressed, so it is the page shown at
                        // that moment, not when the dialog opened.
                        homePage = webView.getUrl();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("HomePage", homePage);
                        editor.apply();
                        Toast.makeText(Main.this, getString(R.string.sethomepage_Completed, homePage), Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
                break;
            case R.id.action_BatteryOptimizations:
                UiHelper.requestBatteryOptimization(this);
                break;
            case R.id.action_Share:
                Intent intentshare = new Intent(Intent.ACTION_SEND);
                intentshare.setType("text/plain");
                intentshare.putExtra(Intent.EXTRA_TEXT, getString(R.string.action_Share_Message));
                startActivity(Intent.createChooser(intentshare, getString(R.string.action_Share_Message)));
                break;
            // Opens the store web page for this package after confirmation; the cancel button does
            // nothing.
            case R.id.action_Rate:
                new AlertDialog.Builder(this).setTitle(getString(R.string.action_Rate)).setMessage(getString(R.string.action_Rate_Message)).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                            startActivity(intent);
                        }
                    }).
                    setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    }).show();
                break;
            case R.id.action_Gallery:
                if (MediaUtils.hasStoragePermission(this))
                {
                    startActivity(new Intent(this, Gallery.class));
                }
                else
                {
                    MediaUtils.showPermissionDialog(this);
                }
                break;
            case R.id.action_MediaHistory:
                startActivity(new Intent(this, MediaHistory.class));
                break;
            case R.id.action_WebHistory:
                startActivity(new Intent(this, WebHistory.class));
                break;
            case R.id.action_SleepMode:
                SleepHelper.showDialog(this, darkTheme);
                break;
            case R.id.action_Settings:
                startActivity(new Intent(this, Settings.class));
                break;
            default: break;
        }
        return true;
    }

    // Stops the refresh timer and pauses the WebView and its JavaScript timers; onResume creates a
    // new timer because a cancelled Timer cannot be reused.
    @Override
    public void onPause()
    {
        super.onPause();
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (webView != null)
        {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    // The WebView restores its own back and forward list from the saved bundle.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null)
        {
            webView.restoreState(savedInstanceState);
        }
    }

    // Resumes the WebView, reloads the home page setting in case Settings changed it, starts the
    // media-button refresh and counts toward the next interstitial.
    @Override
    public void onResume()
    {
        super.onResume();
        if (webView != null)
        {
            webView.onResume();
            webView.resumeTimers();
        }
        homePage = prefs.getString("HomePage", getString(R.string.settings_HomePage));
        // Every second the button is shown with the count when mediaList has items, and hidden
        // when the list is empty or, while showYoutubeMedia is set, on a YouTube host.
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (webView != null)
                        {
                            try
                            {
                                URL url = new URL(webView.getUrl());
                                String host = url.getHost();
                                if (host.startsWith("www."))
                                {
                                    host = host.substring(4);
                                }
                                // A blank page has no URL, so new URL throws and the catch just
                                // skips that tick.
                                if ((mediaList.size() == 0) || (showYoutubeMedia && host.contains("youtube")))
                                {
                                    setMediaListVisibility(View.GONE);
                                }
                                else
                                {
                                    setMediaCount(mediaList.size());
                                    setMediaListVisibility(View.VISIBLE);
                                }
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    }
                });
            }
        }, 1000, 1000);
        showInterstitialAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    // Makes sure the cast service runs, then loads the user agent stored for this device's
    // friendly name. With none stored, a device named like Samsung gets this phone's agent saved
    // for it, and any other device is sent a sync page built from app_useragent_server and this
    // phone's device id.
    private void syncCastUserAgent()
    {
        // The service is started only if it is not already running, so repeated ready events do
        // not start it twice.
        boolean running = UiHelper.isServiceRunning(this, CastCommunicationService.class);
        if (!running)
        {
            MediaUtils.startServiceCompat(this, new Intent(this, CastCommunicationService.class));
        }
        updateCastIcon();
        String name = "Unknown";
        if ((CastCommunicationService.connectedDevice != null) && (CastCommunicationService.connectedDevice.getFriendlyName() != null))
        {
            name = CastCommunicationService.connectedDevice.getFriendlyName();
        }
        // The preference key is "CastUserAgent-" plus a hash of the friendly name, or of "Unknown"
        // when there is no name.
        castUserAgent = prefs.getString("CastUserAgent-" + UiHelper.hash(name), null);
        if (castUserAgent == null)
        {
            if (name.toLowerCase().contains("samsung"))
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("CastUserAgent-" + UiHelper.hash(name), MediaUtils.getUserAgent(this, prefs));
                editor.apply();
            }
            else
            {
                MediaCaster.castPage(this,
                        getString(R.string.synchronized_Title),
                        getString(R.string.synchronized_Subtitle),
                        getString(R.string.app_useragent_server) + "sync.png",
                        getString(R.string.app_useragent_server) + "index.php?id=" + UiHelper.getDeviceId(this),
                        null, null, null, null,
                        true, 1);
            }
        }
    }

    // With adsCount 5 and adCounter 0: the first resume shows an ad and sets the counter to 5,
    // then each resume subtracts one (4, 3, 2, 1, 0), so the sixth resume shows the next ad.
    private void showInterstitialAd()
    {
        if (interstitialAdsEnabled)
        {
            if (interstitialAd != null)
            {
                // A count of zero or less turns interstitials off without touching the counter.
                if (adsCount > 0)
                {
                    if (adCounter <= 0)
                    {
                        if (interstitialAd.isLoaded())
                        {
                            interstitialAd.show();
                            adCounter = adsCount;
                        }
                        else
                        {
                            // If the ad is not ready, a reload starts and the flag goes false
                            // until the listener sets it back, so the next resumes return early
                            // while it loads.
                            interstitialAdsEnabled = false;
                            AdRequest adRequest = MediaUtils.buildAdRequest(Main.this);
                            interstitialAd.loadAd(adRequest);
                        }
                    }
                    // Also runs after a failed show, taking the counter below zero so the next
                    // resume tries again at once.
                    adCounter--;
                }
            }
        }
    }

    // Called only from the consent flow, so neither ad type loads before consent has been handled.
    private void loadAds()
    {
        loadBannerAd();
        loadInterstitialAd();
    }

    // Creates a smart banner in the adMobView container, which stays hidden until an ad actually
    // loads.
    private void loadBannerAd()
    {
        if (bannerAdsEnabled)
        {
            adContainer = findViewById(R.id.adMobView);
            bannerAd = new AdView(this);
            bannerAd.setAdSize(AdSize.SMART_BANNER);
            bannerAd.setAdUnitId(bannerAdUnitId);
            bannerAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                    // A failed banner request is retried after 60 s; the handler is kept so
                    // onConfigurationChanged and onDestroy can cancel the retry.
                    adHandler = new Handler();
                    adHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (bannerAd != null)
                            {
                                AdRequest adRequest = MediaUtils.buildAdRequest(Main.this);
                                bannerAd.loadAd(adRequest);
                            }
                        }
                    }, 60000);
                }

                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
            // The view is added before loading, so the container already holds it when onAdLoaded
            // makes the container visible.
            adContainer.addView(bannerAd);
            AdRequest adRequest = MediaUtils.buildAdRequest(this);
            bannerAd.loadAd(adRequest);
        }
    }

    // The flag marks when a show or a new load may start: it is false while a request is in flight
    // and set true by onAdLoaded or onAdFailedToLoad.
    private void loadInterstitialAd()
    {
        if (interstitialAdsEnabled)
        {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    interstitialAdsEnabled = true;
                }

                @Override
                public void onAdClosed()
                {
                    // After the ad closes the next one is preloaded at once, so it is ready at the
                    // next show attempt.
                    if (interstitialAd != null)
                    {
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = MediaUtils.buildAdRequest(Main.this);
                        interstitialAd.loadAd(adRequest);
                    }
                }

                @Override
                public void onAdLoaded()
                {
                    interstitialAdsEnabled = true;
                }
            });
            interstitialAdsEnabled = false;
            AdRequest adRequest = MediaUtils.buildAdRequest(Main.this);
            interstitialAd.loadAd(adRequest);
        }
    }

    // Also refreshes castConnected, which worker threads read.
    private boolean isCastConnected()
    {
        castConnected = (CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected();
        return castConnected;
    }

    // Empties all four page-scoped lists; seenMediaUrls and subtitleUrls must be cleared with
    // them, or the same media on the next page would count as already seen.
    private void clearLists()
    {
        mediaList.clear();
        seenMediaUrls.clear();
        subtitleUrls.clear();
        subtitleList.clear();
    }

    // Builds the device picker and the pairing and PIN dialogs once. Choosing a device attaches
    // deviceListener and connects, and cancelling a pairing dialog calls toggleCast.
    private void setupCastDialogs()
    {
        devicePicker = new DevicePicker(this);
        pickerDialog = devicePicker.getPickerDialog(getString(R.string.devicepicker_Title), new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                if (!isCastConnected())
                {
                    // A tap only starts a connection when nothing is connected, so a second tap
                    // while connected is ignored.
                    CastCommunicationService.connectedDevice = (ConnectableDevice) parent.getItemAtPosition(position);
                    CastCommunicationService.connectedDevice.getListeners().clear();
                    CastCommunicationService.connectedDevice.addListener(deviceListener);
                    CastCommunicationService.connectedDevice.setPairingType(null);
                    CastCommunicationService.connectedDevice.connect();
                    devicePicker.pickDevice(CastCommunicationService.connectedDevice);
                }
            }
        });
        // Confirmation happens on the TV, so OK just closes the dialog; Cancel stops the picker
        // and calls toggleCast.
        pairingDialog = new AlertDialog.Builder(this).setTitle("Pairing with TV").setMessage("Please confirm the connection on your TV")
            .setPositiveButton("Okay", null)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                devicePicker.cancelPicker();
                toggleCast();
            }
        }).create();
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The typed code goes to the device being connected; the keyboard is hidden after either
        // button because the field is inside a dialog.
        pinDialog = new AlertDialog.Builder(this).setTitle("Enter Pairing Code on TV").setView(input)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (CastCommunicationService.connectedDevice != null)
                {
                    String value = input.getText().toString().trim();
                    CastCommunicationService.connectedDevice.sendPairingKey(value);
                    if (inputManager != null)
                    {
                        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                devicePicker.cancelPicker();
                toggleCast();
                if (inputManager != null)
                {
                    inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            }
        }).create();
    }

    // True when some activity can handle this package's market link, which is how the store app is
    // detected.
    private boolean isPlayStoreInstalled()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        return info != null;
    }

    // Back and forward reset the media lists before moving, so the list shows what the revisited
    // page requests.
    private void goBack()
    {
        if (webView.canGoBack())
        {
            resetBrowserState();
            webView.goBack();
        }
    }

    private void goForward()
    {
        if (webView.canGoForward())
        {
            resetBrowserState();
            webView.goForward();
        }
    }

    // Without a current URL there is nothing to reload, and the lists are left as they are.
    private void reload()
    {
        if (webView.getUrl() != null)
        {
            resetBrowserState();
            webView.reload();
        }
    }

    // Per-page reset: hides suggestions, allows app-link launches again, clears the poster and
    // empties the media and subtitle lists.
    private void resetBrowserState()
    {
        suggestionList.setVisibility(View.GONE);
        redirectCount = 0;
        posterUrl = "";
        clearLists();
    }

    private void updateCastIcon()
    {
        // Three icons: connected, devices found, or none found (red); castAvailable follows the
        // same states and decides what toggleCast does.
        if (isCastConnected())
        {
            castAvailable = true;
            if (castItem != null)
            {
                castItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_cast_connected_white_24dp));
            }
        }
        else if ((discoveryManager != null) && (discoveryManager.getAllDevices().size() > 0))
        {
            castAvailable = true;
            if (castItem != null)
            {
                castItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_cast_white_24dp));
            }
        }
        else
        {
            castAvailable = false;
            if (castItem != null)
            {
                castItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_cast_red_24dp));
            }
        }
    }

    // Changing the agent here also changes what new media and subtitle items record, since they
    // read the userAgent field.
    private void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
        webView.getSettings().setUserAgentString(userAgent);
    }

    private void setMediaListVisibility(int visibility)
    {
        mediaListLayout.setVisibility(visibility);
    }

    // From Lollipop MR1 the asynchronous removeAllCookies is followed by flush; older versions use
    // the legacy calls and a CookieSyncManager sync. Saved form data is then cleared.
    private void clearWebData(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
            CookieSyncManager.createInstance(context).sync();
        }
        try
        {
            WebViewDatabase.getInstance(context).clearFormData();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    // Called on addMediaLink's worker thread before the cookie is read, so cookies the page just
    // set are included in the media headers.
    public void flushCookies()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager.getInstance().sync();
        }
    }

    private void loadUserInput(String url)
    {
        setAddressBarMode(true);
        resetBrowserState();
        // A string counts as a URL only when URLUtil accepts it and it also matches the WEB_URL
        // pattern.
        if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches())
        {
            webView.loadUrl(url);
        }
        else if (Patterns.WEB_URL.matcher("http://" + url).matches())
        {
            webView.loadUrl("http://" + url);
        }
        else
        {
            // URLEncoder only throws for an unknown charset, which cannot happen with utf-8, so
            // that catch is never reached.
            try
            {
                webView.loadUrl("https://www.google.com/search?q=" + URLEncoder.encode(url, "utf-8"));
            }
            catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        }
    }

    // Offers the seven ways to use one detected item; the labels are added in the same order as
    // the switch cases below, so both must change together.
    private void showPlayMenu(String title, MediaItem mediaItem, boolean proxy)
    {
        List<String> mediaMenuLabels = new ArrayList<>();
        mediaMenuLabels.add(getString(R.string.open_menu_Play));
        mediaMenuLabels.add(getString(R.string.open_menu_PlayWith));
        mediaMenuLabels.add(getString(R.string.open_menu_PlayWithChromecast));
        mediaMenuLabels.add(getString(R.string.open_menu_PopupPlay));
        mediaMenuLabels.add(getString(R.string.open_menu_BackgroundPlay));
        mediaMenuLabels.add(getString(R.string.open_menu_Copy));
        mediaMenuLabels.add(getString(R.string.open_menu_Download));
        final CharSequence[] actions = mediaMenuLabels.toArray(new CharSequence[mediaMenuLabels.size()]);
        AlertDialog.Builder mediaMenuBuilder = new AlertDialog.Builder(Main.this);
        mediaMenuBuilder.setTitle(title);
        mediaMenuBuilder.setItems(actions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // The page the media came from is written to media history whichever action is
                // picked, before the action runs.
                if (webView != null)
                {
                    MediaUtils.saveMediaHistory(prefs, UiHelper.hash(webView.getUrl()), webView.getTitle(), "", MediaUtils.getCurrentDateTime(), webView.getUrl());
                }
                switch (item)
                {
                    case 0: // Play
                        PlayerLauncher.launch(Main.this, "mainplayer", "true", UiHelper.hash(mediaItem.getUrl()), title, mediaItem.getUrl(), mediaItem.getHeaders(), mediaItem.getUserAgent(), mediaItem.getMediaType());
                        break;
                    case 1: // Play With External Player
                        try
                        {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(mediaItem.getUrl()), "video/*");
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            PlayerLauncher.launch(Main.this, "mainplayer", "true", UiHelper.hash(mediaItem.getUrl()), title, mediaItem.getUrl(), mediaItem.getHeaders(), mediaItem.getUserAgent(), mediaItem.getMediaType());
                        }
                        break;
                    case 2: // Play On Chromecast
                        // Casting passes the poster, headers, user agent, media type and proxy
                        // choice, tagged as coming from the web browser.
                        MediaCaster.cast(Main.this, title, getString(R.string.app_name), posterUrl, mediaItem.getUrl(), mediaItem.getHeaders(), null, mediaItem.getUserAgent(), mediaItem.getMediaType(), proxy, false, MediaCaster.SOURCE_WEB);
                        break;
                    case 3: // Popup Play
                        PlayerLauncher.launch(Main.this, "popupplayer", "true", UiHelper.hash(mediaItem.getUrl()), title, mediaItem.getUrl(), mediaItem.getHeaders(), mediaItem.getUserAgent(), mediaItem.getMediaType());
                        break;
                    case 4: // Background Play
                        PlayerLauncher.launch(Main.this, "backgroundplayer", "false", UiHelper.hash(mediaItem.getUrl()), title, mediaItem.getUrl(), mediaItem.getHeaders(), mediaItem.getUserAgent(), mediaItem.getMediaType());
                        break;
                    case 5: // Copy
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboardManager != null)
                        {
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("WebUrl", mediaItem.getUrl()));
                            Toast.makeText(Main.this, getString(R.string.open_menu_Copy_Ok), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 6: // Download
                        // Downloads go through PlayerLauncher with "downloadservice" and need
                        // storage permission; without it the permission dialog is shown.
                        if (MediaUtils.hasStoragePermission(Main.this))
                        {
                            PlayerLauncher.launch(Main.this, "downloadservice", "true", UiHelper.hash(mediaItem.getUrl()), title, mediaItem.getUrl(), mediaItem.getHeaders(), mediaItem.getUserAgent(), mediaItem.getMediaType());
                        }
                        else
                        {
                            MediaUtils.showPermissionDialog(Main.this);
                        }
                        break;
                    default: break;
                }
            }
        });
        mediaMenuBuilder.show();
    }

    // True for stylesheets, scripts, images, fonts, JSON and some tracking or widget paths; for
    // example "a/b.css?v=1" and "a/x.woff2#f" match but "a/video.mp4" does not. Such URLs are
    // skipped before the slower media checks.
    private boolean isStaticResource(String url)
    {
        return (!TextUtils.isEmpty(url) && (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.css|/css" + "|\\.js|\\.jpg|\\.png|\\.gif|\\.xml|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json|\\.ico" + "|\\.svg|like\\.php.*|sion\\.php.*|ents\\.php.*|_box\\.php|\\.dat" + "|/ping" + "|s\\.google\\.com.*)(#.*|\\?.*|$)")));
    }

    // Runs only with a publisher id. Inside the EEA or an unknown location an UNKNOWN status shows
    // the consent form and loads ads when it closes, and a known status loads ads at once.
    // Elsewhere the status is set to UNKNOWN and ads load. Failures retry every 10 s until the
    // activity finishes.
    private void requestAdConsent()
    {
        String publisherId = prefs.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if ((publisherId != null) && !publisherId.equals(""))
        {
            final String[] publisherIds = { publisherId };
            consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
            {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus)
                {
                    if (consentInfo.isRequestLocationInEeaOrUnknown())
                    {
                        if (consentStatus == ConsentStatus.UNKNOWN)
                        {
                            if (!isFinishing())
                            {
                                List<AdProvider> adProviders = consentInfo.getAdProviders();
                                if (adProviders != null)
                                {
                                    MediaUtils.showConsentForm(Main.this, adProviders, consentInfo, new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message message)
                                        {
                                            loadAds();
                                            return false;
                                        }
                                    });
                                }
                                else
                                {
                                    // Without a provider list the form cannot be built, so the
                                    // whole consent request is repeated 10 s later.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            if (!isFinishing())
                                            {
                                                requestAdConsent();
                                            }
                                        }
                                    }, 10000);
                                }
                            }
                        }
                        else
                        {
                            loadAds();
                        }
                    }
                    else
                    {
                        consentInfo.setConsentStatus(ConsentStatus.UNKNOWN);
                        loadAds();
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!isFinishing())
                            {
                                requestAdConsent();
                            }
                        }
                    }, 10000);
                }
            });
        }
    }

    private void updateTitle(String url, String title)
    {
        if ((addressField != null) && (titleView != null))
        {
            if (title != null && !title.equals(""))
            {
                try
                {
                    URL oUrl = new URL(url);
                    if (oUrl.getProtocol().equals("file"))
                    {
                        url = getString(R.string.app_name);
                    }
                    else
                    {
                        url = oUrl.getAuthority();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    url = title;
                }
            }
            titleView.setText(url);
        }
    }

    // Only the app's cache directory is emptied; the directory itself stays.
    private void clearCache(Context context)
    {
        deleteFilesIn(context.getCacheDir());
    }

    // A running cast service is stopped and the saved device is forgotten so auto-connect does not
    // bring it back. If a device is available the picker opens; otherwise discovery restarts after
    // SSDP_TIMEOUT_MS and an error dialog is shown.
    public void toggleCast()
    {
        if (!isFinishing())
        {
            if (UiHelper.isServiceRunning(this, CastCommunicationService.class))
            {
                stopService(new Intent(this, CastCommunicationService.class));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastDeviceID", "");
                editor.apply();
            }
            else if (castAvailable)
            {
                pickerDialog.show();
            }
            else
            {
                discoveryManager.stop();
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isFinishing() && (discoveryManager != null) && !isCastConnected())
                        {
                            discoveryManager.start();
                        }
                    }
                }, SSDP_TIMEOUT_MS);
                UiHelper.showDialog
                (
                    this,
                    getString(R.string.discovery_error_Title),
                    getString(R.string.discovery_error_Message),
                    getString(android.R.string.ok),
                    null, null, null
                );
            }
            updateCastIcon();
        }
    }

    class WebChromeClientBase extends WebChromeClient
    {
        /**
         * State kept while a page's video is fullscreen, so the window can be restored exactly as
         * it was.
         */
        private View customView;
        private CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalUiVisibility;

        /**
         * A poster is returned only while a fullscreen view is shown; otherwise null.
         */
        @Override
        public Bitmap getDefaultVideoPoster()
        {
            if (customView == null)
            {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher);
        }

        /**
         * Order matters: the view is removed and the UI flags and orientation restored before the
         * WebView is told the view is hidden.
         */
        @Override
        public void onHideCustomView()
        {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
            setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        /**
         * Puts the page's player view over the whole window and hides the system bars; a second
         * request while one is already shown hides the current one instead.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            if (customView != null)
            {
                onHideCustomView();
                return;
            }
            customView = view;
            // System UI flags and requested orientation are saved before they are changed, so
            // onHideCustomView can restore them.
            originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();
            customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        /**
         * The requested orientation is ignored and the view is shown like any other.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
        {
            onShowCustomView(view, callback);
        }
    }

    // Adds a stream once per normalised URL. A worker thread builds Cookie and Referer headers,
    // opens the URL and looks at its start. A master HLS playlist is split into one item per
    // variant through recursive calls, and the master itself is added as "Auto" only when it has
    // more than one variant. Anything else is added as one item. The method is synchronized only
    // around the duplicate check; the network work runs after the lock is released.
    private synchronized void addMediaLink(String url, final Map<String, String> headers, final String userAgent, final String quality)
    {
        // Normalising first means two spellings of one URL share an entry in seenMediaUrls.
        url = MediaUtils.normalizeUrl(url);
        if (!seenMediaUrls.contains(url))
        {
            seenMediaUrls.add(url);
            final String lUrl = url;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    String filename = URLUtil.guessFileName(lUrl, null, null);
                    // Cookies are flushed before reading them so the item's Cookie header matches
                    // what the WebView just stored.
                    flushCookies();
                    JSONObject headerJson = new JSONObject();
                    String sessionCookie = CookieManager.getInstance().getCookie(lUrl);
                    if (sessionCookie != null)
                    {
                        try
                        {
                            headerJson.put("Cookie", sessionCookie);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    // Only Referer is copied from the page's request headers; together with the
                    // cookie it becomes the JSON header string stored on the item.
                    if ((headers != null) && (headers.get("Referer") != null))
                    {
                        try
                        {
                            headerJson.put("Referer", headers.get("Referer"));
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    String jsonHeaders = "";
                    if (headerJson.length() > 0)
                    {
                        jsonHeaders = headerJson.toString();
                    }

                    /* Get Date */
                    Locale locale = Locale.getDefault();
                    String dateTime = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", locale).format(Calendar.getInstance().getTime());

                    final HttpURLConnection urlConnection;
                    // For a URL containing .m3u8 while the DetectMediaQuality setting is off, no
                    // connection is opened and the else branch at the end adds the item without
                    // probing.
                    if (lUrl.contains(".m3u8") && (!lUrl.contains(".m3u8") || !prefs.getBoolean("DetectMediaQuality", true)))
                    {
                        urlConnection = null;
                    }
                    else
                    {
                        urlConnection = new HttpRequest().openMediaConnection(lUrl, null, jsonHeaders, userAgent);
                    }
                    // A null connection, whether skipped above or failed to open, falls through to
                    // the else branch at the end.
                    if (urlConnection != null)
                    {
                        String mimeType = null;
                        String contentDisposition = "";
                        long length = -1;
                        InputStream inputStream = null;
                        try
                        {
                            contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                            String contentLength = urlConnection.getHeaderField("Content-Length");
                            mimeType = urlConnection.getContentType();
                            // The server's Content-Disposition and MIME type refine the guessed
                            // name; an HLS MIME type paired with a .bin name is renamed to .m3u8.
                            filename = URLUtil.guessFileName(lUrl, contentDisposition, mimeType);
                            if ((mimeType != null) && mimeType.equals("application/vnd.apple.mpegurl") && filename.endsWith(".bin"))
                            {
                                filename = filename.replaceAll("\\.bin$", ".m3u8");
                            }
                            // An unparsable Content-Length leaves length at -1, meaning unknown
                            // size.
                            if (contentLength != null)
                            {
                                try
                                {
                                    length = Long.parseLong(contentLength);
                                }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                            inputStream = urlConnection.getInputStream();
                            String mediaType = null;
                            byte[] buffer = new byte[4096];
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            boolean isHLS = false;
                            boolean peek = true;
                            int r;
                            // Only the first chunk is inspected; an HLS playlist is then read completely
                            while ((r = inputStream.read(buffer)) != -1)
                            {
                                // The first chunk, up to 4096 bytes, decides the type: a body
                                // starting with #EXTM3U is HLS and reading goes on to the end to
                                // get the whole playlist; otherwise "<mpd " marks DASH and reading
                                // stops.
                                if (peek)
                                {
                                    os.write(buffer, 0, r);
                                    String s = new String(os.toByteArray(), "US-ASCII").trim().toLowerCase();
                                    if (s.startsWith("#extm3u"))
                                    {
                                        mediaType = "m3u8";
                                        isHLS = true;
                                        peek = false;
                                    }
                                    else
                                    {
                                        if (s.contains("<mpd "))
                                        {
                                            mediaType = "mpd";
                                        }
                                        break;
                                    }
                                }
                                else
                                {
                                    os.write(buffer, 0, r);
                                }
                            }
                            if (isHLS)
                            {
                                int resolutions = 0;
                                String sourceLine = "";
                                byte[] streamSourceArray = os.toByteArray();
                                // HLS playlists are text; the body is split into lines and each
                                // trimmed line is matched against the tags below.
                                String[] streamSourceLines = new String(streamSourceArray, "US-ASCII").split("\n");
                                for (String streamSourceLine : streamSourceLines)
                                {
                                    streamSourceLine = streamSourceLine.trim();
                                    if (streamSourceLine.equals(""))
                                    {
                                        continue;
                                    }
                                    // EXT-X-MEDIA lines of TYPE SUBTITLES become subtitle items,
                                    // with the URI resolved against the playlist URL and NAME used
                                    // when present; other media types are skipped.
                                    if (streamSourceLine.startsWith("#EXT-X-MEDIA:"))
                                    {
                                        // Each attribute value may be quoted or not, and ends at a
                                        // comma or quote.
                                        final Pattern p = Pattern.compile("TYPE=\"?([^,\"]*)\"?");
                                        final Matcher m = p.matcher(streamSourceLine);
                                        if (m.find())
                                        {
                                            if (m.group(1).equals("SUBTITLES"))
                                            {
                                                String subtitleName = null;
                                                String subtitleUrl = null;
                                                Matcher nameMatcher = Pattern.compile("NAME=\"?([^,\"]*)\"?").matcher(streamSourceLine);

                                                Matcher uriMatcher = Pattern.compile("URI=\"?([^,\"]*)\"?").matcher(streamSourceLine);
                                                if (uriMatcher.find())
                                                {
                                                    // resolveUrl returns "error" when it cannot build an
                                                    // absolute URL, and such entries are dropped.
                                                    subtitleUrl = MediaUtils.resolveUrl(lUrl, uriMatcher.group(1));
                                                    if (!subtitleUrl.equals("error"))
                                                    {
                                                        if (nameMatcher.find())
                                                        {
                                                            subtitleName = nameMatcher.group(1);
                                                        }
                                                        addSubtitle(subtitleName, subtitleUrl);
                                                    }
                                                }
                                            }
                                        }
                                        continue;
                                    }
                                    // A STREAM-INF line describes the variant whose URI is the
                                    // next plain line, so it is held until that line arrives.
                                    if (streamSourceLine.startsWith("#EXT-X-STREAM-INF:"))
                                    {
                                        sourceLine = streamSourceLine;
                                        continue;
                                    }
                                    // A plain line counts as a variant URI only right after a
                                    // STREAM-INF line; media segment lines in a non-master
                                    // playlist are skipped, which leaves resolutions at 0.
                                    if (!streamSourceLine.startsWith("#") && !sourceLine.equals(""))
                                    {
                                        streamSourceLine = MediaUtils.resolveUrl(lUrl, streamSourceLine);
                                        if (!streamSourceLine.equals("error"))
                                        {
                                            streamSourceLine = MediaUtils.normalizeUrl(streamSourceLine);
                                            if (!streamSourceLine.equals(""))
                                            {
                                                // A comma is appended so the last attribute also
                                                // ends in a comma for the lazy pattern; RegexHelper
                                                // returns "error" or "notfound" when nothing usable
                                                // matches, and the checks below skip those values.
                                                String resolution = new RegexHelper().find(sourceLine + ",", "RESOLUTION=\"?(.*?)\"?,", "0");
                                                String name = new RegexHelper().find(sourceLine + ",", "NAME=\"?(.*?)\"?,", "0");
                                                String id = new RegexHelper().find(sourceLine + ",", "QUALITY=\"?(.*?)\"?,", "0");
                                                String bitrate = new RegexHelper().find(sourceLine + ",", "BANDWIDTH=\"?(.*?)\"?,", "0");
                                                // The label comes from RESOLUTION, then NAME, then
                                                // QUALITY, then BANDWIDTH; a variant with none of
                                                // these is not added.
                                                if (!resolution.equals("error") && !resolution.equals("notfound"))
                                                {
                                                    resolutions++;
                                                    addMediaLink(streamSourceLine, headers, userAgent, MediaUtils.getResolutionLabel(resolution));
                                                }
                                                else if (!name.equals("error") && !name.equals("notfound"))
                                                {
                                                    resolutions++;
                                                    addMediaLink(streamSourceLine, headers, userAgent, name);
                                                }
                                                else if (!id.equals("error") && !id.equals("notfound"))
                                                {
                                                    resolutions++;
                                                    addMediaLink(streamSourceLine, headers, userAgent, id);
                                                }
                                                else if (!bitrate.equals("error") && !bitrate.equals("notfound"))
                                                {
                                                    resolutions++;
                                                    addMediaLink(streamSourceLine, headers, userAgent, bitrate);
                                                }
                                                // Cleared after each variant so the next URI needs
                                                // its own STREAM-INF line.
                                                sourceLine = "";
                                            }
                                        }
                                    }
                                }

                                // A single variant adds no "Auto" entry, because that variant
                                // alone already covers the stream.
                                if (resolutions > 1)
                                {
                                    mediaList.add(0, new MediaItem(filename, lUrl, jsonHeaders, userAgent, "Auto", length, mediaType, dateTime));
                                }
                                else if (resolutions == 0)
                                {
                                    // A playlist with no variants is a media playlist; if a list
                                    // entry has this URL its quality is updated, otherwise a new
                                    // item is added with the quality passed in.
                                    boolean mediaExists = false;
                                    for (MediaItem mediaItem : new ArrayList<>(mediaList))
                                    {
                                        if (mediaItem.getUrl().equals(lUrl))
                                        {
                                            if (!quality.equals(""))
                                            {
                                                mediaItem.setQuality(quality);
                                            }
                                            mediaExists = true;
                                        }
                                    }
                                    if (!mediaExists)
                                    {
                                        mediaList.add(0, new MediaItem(filename, lUrl, jsonHeaders, userAgent, quality, length, mediaType, dateTime));
                                    }
                                }
                            }
                            else {
                                // Any non-HLS response, including DASH and plain files, becomes
                                // one item with the detected media type, which stays null for
                                // files.
                                mediaList.add(0, new MediaItem(filename, lUrl, jsonHeaders, userAgent, quality, length, mediaType, dateTime));
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                        finally
                        {
                            if (inputStream != null)
                            {
                                try
                                {
                                    inputStream.close();
                                } catch (IOException e) { e.printStackTrace(); }
                            }
                            // The connection is always released after probing, even when reading
                            // threw.
                            urlConnection.disconnect();
                        }
                    }
                    else
                    {
                        // Without a probe, only items passed without a quality label are added;
                        // labelled variants are dropped in this case.
                        if (quality.equals(""))
                        {
                            mediaList.add(0, new MediaItem(filename, lUrl, jsonHeaders, userAgent, quality, -1, null, dateTime));
                        }
                    }
                }
            }).start();
        }
    }

    private void setMediaCount(int count)
    {
        mediaListCountView.setText(String.valueOf(count));
    }

    // Synchronized on the activity like addMediaLink, so the duplicate check and the add happen
    // together. The cookie for the subtitle URL is stored as a JSON header, and the current user
    // agent is attached.
    private synchronized void addSubtitle(String subtitleName, String subtitleUrl)
    {
        if (!subtitleUrls.contains(subtitleUrl))
        {
            subtitleUrls.add(subtitleUrl);
            String sessionCookie = CookieManager.getInstance().getCookie(subtitleUrl);
            String jsonHeaders = "";
            if (sessionCookie != null)
            {
                JSONObject jsonObject = new JSONObject();
                try
                {
                    jsonObject.put("Cookie", sessionCookie);
                    jsonHeaders = jsonObject.toString();
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            String subtitleNameFinal;
            // With no NAME attribute the display name is the file name guessed from the URL.
            if ((subtitleName == null) || subtitleName.equals(""))
            {
                subtitleNameFinal = URLUtil.guessFileName(subtitleUrl, null, null);
            }
            else
            {
                subtitleNameFinal = subtitleName;
            }
            subtitleList.add(new SubtitleItem(subtitleNameFinal, subtitleUrl, jsonHeaders, userAgent));
        }
    }

    // True for .srt and .vtt files, with or without a query or fragment; "subs/en.vtt?t=1"
    // matches.
    private boolean isSubtitleUrl(String url)
    {
        return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.srt|\\.vtt)(#.*|\\?.*|$)");
    }

    // Depth-first delete: each subdirectory is emptied before deleting it, and the count includes
    // files and emptied directories. If listFiles returns null the loop throws inside the try and
    // the count so far is returned.
    private int deleteFilesIn(File directory)
    {
        int filesDeleted = 0;
        try
        {
            if (directory != null && directory.isDirectory())
            {
                for (File child : directory.listFiles())
                {
                    if (child.isDirectory())
                    {
                        filesDeleted += deleteFilesIn(child);
                    }
                    if (child.delete())
                    {
                        filesDeleted++;
                    }
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return filesDeleted;
    }

    // Clears saved web history, the WebView's cache, form data and history, the cache directory,
    // cookies and the media lists, then reloads so the page starts without its old session.
    private void clearBrowsingData(Context context)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("WebHistoryListJsonData", "[]");
        editor.apply();
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        clearCache(context);
        clearWebData(context);
        clearLists();
        // The reload runs after cookies are cleared, so the page is fetched again without them.
        webView.reload();
        Toast.makeText(this, getString(R.string.settings_clearData_Completed), Toast.LENGTH_LONG).show();
    }

    // Runs on WebView worker threads for every resource. Checks go in order and the first match
    // wins: blocked ads get an empty response, and every other path returns null so the WebView
    // loads the resource itself. Site-specific rules come before the generic extension checks, so
    // a site's URLs are handled only by its own rule. Slow lookups run on new threads so the load
    // is not delayed.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse interceptRequest(final String url, final Map<String, String> headers, final int redirection)
    {
        // An empty text/plain response replaces a blocked resource, so the page gets nothing
        // instead of a load error.
        if (blockAds && adBlocker.isBlocked(url))
        {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
        }
        if (url.toLowerCase(Locale.ENGLISH).contains("google.com/recaptcha") || url.toLowerCase(Locale.ENGLISH).contains("areyouhuman") || url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)"))
        {
            return null; // Ignore captcha pages and stream segments
        }
        // These URLs are passed through untouched without any media detection.
        if (url.contains("//href.li/"))
        {
            return null;
        }

        /* DailyMotion */
        if (url.contains("dailymotion.com"))
        {
            // Only live playlists and proxied m3u8 or mp4 requests are recorded; every other
            // request of the site is ignored.
            if ((url.contains("live.m3u8")) || (url.contains("proxy") && (url.contains(".m3u8") || url.contains(".mp4"))))
            {
                addMediaLink(url, headers, userAgent, "");
            }
            return null;
        }

        /* Vimeo */
        if (url.contains("vimeo.akamaized.net"))
        {
            // The URL is rewritten before it is added: ".../sep/video/master.json?x=1" becomes
            // ".../video/master.m3u8".
            addMediaLink(url.replace("/sep/", "/").replaceAll("master\\.json.*?$", "master.m3u8"), headers, userAgent, "");
            return null;
        }

        // The quality comes from the type parameter and ct=<digits> is rewritten to ct=0. For
        // example "...type=3&ct=6..." is added as 720p with ct=0. The pattern needs a trailing &,
        // so a type at the end of the URL adds nothing.
        if (url.contains("mycdn.me"))
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    String quality = "";
                    final Pattern p = Pattern.compile("type=(.*?)&");
                    final Matcher m = p.matcher(url);
                    if (m.find())
                    {
                        int type = -1;
                        switch (m.group(1))
                        {
                            case "0": type = 0; break;
                            case "1": type = 1; break;
                            case "2": type = 2; break;
                            case "3": type = 3; break;
                            case "4": type = 4; break;
                            case "5": type = 5; break;
                        }
                        switch (type)
                        {
                            case 0: quality = "240p"; break;
                            case 1: quality = "360p"; break;
                            case 2: quality = "480p"; break;
                            case 3: quality = "720p"; break;
                            case 4: quality = "144p"; break;
                            case 5: quality = "1080p"; break;
                        }
                        addMediaLink(url.replaceAll("ct=\\d+", "ct=0"), headers, userAgent, quality);
                    }
                }
            }).start();
            return null;
        }

        /* OK.ru */
        if (url.contains("ok.ru/videoembed/"))
        {
            // Fetches the embed page with the cast user agent when connected and one is known, so
            // the stream URLs suit the device that will play them. posterUrl is set from the page,
            // and each video in the embedded JSON array is added with a label mapped from its type
            // parameter.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        RegexHelper regexHelper = new RegexHelper();
                        // The id is everything after "videoembed/"; an empty result or the
                        // helper's error values stop here.
                        String videoId = regexHelper.find(url.trim(), "videoembed/(.*?)$", null);
                        if (!videoId.equals("") && !videoId.equals("error") && !videoId.equals("notfound"))
                        {
                            String jsonRaw;
                            String quality;
                            if (castConnected && (castUserAgent != null))
                            {
                                jsonRaw = new HttpRequest().fetch("https://ok.ru/videoembed/" + videoId, null, null, castUserAgent);
                            }
                            else
                            {
                                jsonRaw = new HttpRequest().fetch("https://ok.ru/videoembed/" + videoId, null, null, userAgent);
                            }
                            posterUrl = regexHelper.extractPoster(jsonRaw);
                            jsonRaw = regexHelper.extractVideoJson(jsonRaw);
                            if (!jsonRaw.equals("") && !jsonRaw.equals("error") && !jsonRaw.equals("notfound"))
                            {
                                try
                                {
                                    JSONArray videoArray = new JSONArray(jsonRaw);
                                    for (int x = 0; x < videoArray.length(); x++)
                                    {
                                        JSONObject videoObject = new JSONObject(videoArray.getString(x));
                                        quality = regexHelper.find(videoObject.getString("url"), "type=(.*?)&", null);
                                        // Each type is compared against seenMediaUrls in the form
                                        // "type=<value>" before it is added.
                                        if (!seenMediaUrls.contains("type=" + quality))
                                        {
                                            switch (quality)
                                            {
                                                case "0": quality = "240p"; break;
                                                case "1": quality = "360p"; break;
                                                case "2": quality = "480p"; break;
                                                case "3": quality = "720p"; break;
                                                case "4": quality = "144p"; break;
                                                case "5": quality = "1080p"; break;
                                                default: quality = ""; break;
                                            }
                                            if (castConnected && (castUserAgent != null))
                                            {
                                                addMediaLink(videoObject.getString("url"), null, castUserAgent, quality);
                                            }
                                            else
                                            {
                                                addMediaLink(videoObject.getString("url"), null, userAgent, quality);
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }).start();
            return null;
        }

        /* Subtitles */
        if (isSubtitleUrl(url))
        {
            addSubtitle(null, url);
            return null;
        }

        /* Ignore Static Resources */
        if (isStaticResource(url))
        {
            return null;
        }

        /* Youtube */
        if (!showYoutubeMedia && url.contains("youtube.com") && url.contains("watch?v="))
        {
            // Sends the id from the v parameter to a lookup service; in its "link" object each
            // numbered key holds an array whose first URL is added under the label written next to
            // that key below.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String videoId = url.trim().split("v=")[1].split("&")[0];
                        if (!videoId.equals(""))
                        {
                            String jsonRaw = new HttpRequest().fetch("http://video-api.example/get.php?apikey=YOUR_API_KEY&id=" + videoId, null, null, "");
                            if (!jsonRaw.equals("error"))
                            {
                                try
                                {
                                    JSONObject root = new JSONObject(jsonRaw);
                                    JSONObject videoObject = new JSONObject(root.getString("link"));
                                    if (videoObject.has("17"))
                                    {
                                        JSONArray videoArray = videoObject.getJSONArray("17");
                                        addMediaLink(videoArray.getString(0), null, userAgent, "Mobile");
                                    }
                                    if (videoObject.has("36"))
                                    {
                                        JSONArray videoArray = videoObject.getJSONArray("36");
                                        addMediaLink(videoArray.getString(0), null, userAgent, "144p");
                                    }
                                    if (videoObject.has("18"))
                                    {
                                        JSONArray videoArray = videoObject.getJSONArray("18");
                                        addMediaLink(videoArray.getString(0), null, userAgent, "360p");
                                    }
                                    if (videoObject.has("43"))
                                    {
                                        JSONArray videoArray = videoObject.getJSONArray("43");
                                        addMediaLink(videoArray.getString(0), null, userAgent, "480p");
                                    }
                                    if (videoObject.has("22"))
                                    {
                                        JSONArray videoArray = videoObject.getJSONArray("22");
                                        addMediaLink(videoArray.getString(0), null, userAgent, "720p");
                                    }
                                }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }).start();
            return null;
        }
        else if (url.contains("videoplayback") && (url.contains("source=youtube") || url.contains("source=yt_otf")))
        {
            // YouTube playback chunks are not recorded.
            return null;
        }

        // Image-host video URLs carry a size code such as "=m18"; it is rewritten to the codes
        // labelled 1080p, 720p and 360p and all three are added. If rewriting throws, the original
        // URL is added unlabelled.
        if ((url.contains(".bp.blogspot.com") || url.contains(".googleusercontent.com")) && (url.contains("=m") || url.contains("%3dm") || url.contains("%3Dm")))
        {
            try
            {
                String url37 = url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m37");
                String url22 = url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m22");
                String url18 = url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m18");
                addMediaLink(url37, headers, userAgent, "1080p");
                addMediaLink(url22, headers, userAgent, "720p");
                addMediaLink(url18, headers, userAgent, "360p");
            } catch (Exception e){ addMediaLink(url, headers, userAgent, ""); }
            return null;
        }

        // Known video or streaming extensions, or videoplayback, anywhere before the query are
        // added directly; .webm is in both lists, so it is always taken by the video branch.
        if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp4|\\.webm|\\.mpd|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg)(\\?.*|$)"))
        {
            /* Video */
            addMediaLink(url, headers, userAgent, "");
        }
        else if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)"))
        {
            /* Audio */
            addMediaLink(url, headers, userAgent, "");
        }
        else
        {
            /* Unknown extension: probe the response for a media type or playlist */
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Probes the URL with the page's headers. On 200 an audio, video, HLS, DASH or
                    // Smooth Streaming content type adds the URL; otherwise the first chunk is
                    // checked for an HLS or DASH header. Redirects are followed through
                    // interceptRequest with the depth raised by one.
                    String jsonHeaders = null;
                    if (headers != null)
                    {
                        jsonHeaders = new JSONObject(headers).toString();
                    }
                    HttpURLConnection connection = new HttpRequest().openConnection(url, null, jsonHeaders, userAgent);
                    if (connection != null)
                    {
                        try
                        {
                            int responseCode = connection.getResponseCode();
                            String mediaType = null;
                            String contentType = connection.getContentType();
                            String location = connection.getHeaderField("Location");
                            String cookie = connection.getHeaderField("Set-Cookie");
                            // Any status other than 200 or a 301, 302 or 303 with a Location
                            // header ends the probe without adding anything.
                            if (responseCode == 200)
                            {
                                if (contentType != null)
                                {
                                    if (contentType.startsWith("audio") || contentType.startsWith("video") || contentType.contains("x-mpegurl") || contentType.contains("vnd.apple.mpegurl") || contentType.contains("dash+xml") || contentType.contains("vnd.ms-sstr+xml"))
                                    {
                                        mediaType = contentType;
                                    }
                                }
                                if (mediaType != null)
                                {
                                    addMediaLink(url, headers, userAgent, "");
                                }
                                else
                                {
                                    InputStream inputStream = connection.getInputStream();
                                    byte[] buffer = new byte[4096];
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    // Only one read is made, so the check sees at most the first
                                    // 4096 bytes, and less if the server sends a smaller first
                                    // chunk.
                                    int read = inputStream.read(buffer);
                                    if (read >= 0)
                                    {
                                        os.write(buffer, 0, read);
                                        String line = new String(os.toByteArray(), "US-ASCII").trim().toLowerCase();
                                        if (line.startsWith("#extm3u") || line.contains("<mpd "))
                                        {
                                            addMediaLink(url, headers, userAgent, "");
                                        }
                                    }
                                    inputStream.close();
                                }
                            }
                            else if ((responseCode == 302 || responseCode == 301 || responseCode == 303) && location != null)
                            {
                                // Location may be relative, so it is resolved against the
                                // requested URL; "error" means it could not be resolved.
                                final String redirectedUrl = MediaUtils.resolveUrl(url, location);
                                if (!redirectedUrl.equals("error"))
                                {
                                    // Depth starts at 0 from the WebView, so at most three
                                    // redirects are followed; the call at depth 3 still checks its
                                    // URL but follows no further.
                                    if (redirection < 3)
                                    {
                                        if (cookie != null)
                                        {
                                            interceptRequest(redirectedUrl, headers, redirection + 1);
                                        }
                                        else
                                        {
                                            interceptRequest(redirectedUrl, headers, redirection + 1);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) { e.printStackTrace(); }
                        finally
                        {
                            connection.disconnect();
                        }
                    }
                }
            }).start();
        }
        return null;
    }

    // Returns true to keep the WebView from loading a URL itself and false to let it load. App
    // links open external apps only on a user touch, maps links go to a maps handler, streaming
    // schemes get a dialog, and http(s) pages are checked for media before loading. Any other
    // scheme is swallowed.
    private Boolean handleUrlOverride(WebView view, final String url)
    {
        String newUrl = url;
        if (playStoreInstalled && url.startsWith(APPLICATION_URL_PLAYSTORE))
        {
            newUrl = url.replace(APPLICATION_URL_PLAYSTORE, "market://details?");
        }
        if (newUrl.startsWith(APPLICATION_SCHEME_MARKET))
        {
            // A market link opens the store only during a touch; without a touch it is counted
            // toward redirectCount and dropped, which stops pages from sending the user to the
            // store on their own.
            if (touching && (redirectCount < 3))
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException anf)
                {
                    // With no store app the link becomes a store web page loaded in the WebView,
                    // and the original navigation is still cancelled.
                    view.loadUrl(newUrl.replaceFirst(APPLICATION_SCHEME_MARKET, "http://play.google.com/store/apps/"));
                    return true;
                }
            }
            else
            {
                if (redirectCount < 3)
                {
                    redirectCount++;
                }
            }
            return true;
        }
        if (newUrl.startsWith(APPLICATION_URL_GOOGLEMAPS) || newUrl.startsWith(APPLICATION_URL_GOOGLEMAPSINTENT))
        {
            // An intent-form maps link becomes https and its "#Intent;" parameters are cut off, so
            // a plain ACTION_VIEW can open it.
            if (newUrl.contains("intent://"))
            {
                newUrl = newUrl.replace("intent://", "https://");
                if (newUrl.contains("#Intent;"))
                {
                    newUrl = newUrl.substring(0, newUrl.indexOf("#Intent;"));
                }
            }
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(newUrl));
            startActivity(intent);
            return true;
        }
        // Phone and mail links follow the same touch rule as market links and are never loaded in
        // the WebView.
        if (newUrl.startsWith("tel:") || newUrl.startsWith("mailto:"))
        {
            if (touching && (redirectCount < 3))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(intent);
            }
            else
            {
                if (redirectCount < 3)
                {
                    redirectCount++;
                }
            }
            return true;
        }
        // RTSP and RTMP cannot be played or cast here, so the user gets a dialog and the
        // navigation is cancelled.
        if (newUrl.startsWith(WEB_SCHEME_RTSP) || newUrl.startsWith(WEB_SCHEME_RTMP))
        {
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setTitle("Unsupported format");
                builder.setMessage("Cast device does not support this broadcast format.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.create().show();
            }
            catch (WindowManager.BadTokenException e)
            {
                e.printStackTrace();
            }
            return true;
        }
        if (newUrl.startsWith(WEB_SCHEME_HTTP) || newUrl.startsWith(WEB_SCHEME_HTTPS))
        {
            // A page navigation to a media URL is recorded the same way as in interceptRequest,
            // but without request headers, because navigations carry none.
            if ((newUrl.contains(".bp.blogspot.com") || newUrl.contains(".googleusercontent.com")) && (newUrl.contains("=m") || newUrl.contains("%3dm") || newUrl.contains("%3Dm")))
            {
                try
                {
                    String url37 = newUrl.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m37");
                    String url22 = newUrl.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m22");
                    String url18 = newUrl.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m18");
                    addMediaLink(url37, null, userAgent, "1080p");
                    addMediaLink(url22, null, userAgent, "720p");
                    addMediaLink(url18, null, userAgent, "360p");
                } catch (Exception e){ addMediaLink(url, null, userAgent, ""); }
            }
            else if (newUrl.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp4|\\.webm|\\.mpd|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg)(\\?.*|$)"))
            {
                addMediaLink(newUrl, null, userAgent, "");
            }
            else if
                    (
                newUrl.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")
            )
            {
                addMediaLink(newUrl, null, userAgent, "");
            }
            // Before an http(s) load the content frame is shown, the lists reset and the title set
            // to the new URL; returning false then lets the WebView load it.
            contentFrame.setVisibility(View.VISIBLE);
            resetBrowserState();
            updateTitle(newUrl, null);
            return false;
        }
        return true;
    }

    // true shows the title and hides the keyboard; false shows the address field with the current
    // URL, focuses it and opens the keyboard. The menu is rebuilt to follow menuVisible, and the
    // keyboard call waits 100 ms until the field's visibility has changed.
    private void setAddressBarMode(boolean showTitle)
    {
        titleVisible = showTitle;
        final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((addressField != null) && (titleView != null))
        {
            // The field is reset to the current page URL on every switch, so text typed and then
            // abandoned is discarded.
            addressField.setText(webView.getUrl());
            if (showTitle)
            {
                menuVisible = true;
                invalidateOptionsMenu();
                addressLayout.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (manager != null)
                        {
                            manager.hideSoftInputFromWindow(addressField.getWindowToken(), 0);
                        }
                    }
                }, 100);
            }
            else
            {
                menuVisible = false;
                invalidateOptionsMenu();
                addressLayout.setVisibility(View.VISIBLE);
                // Focus is requested before the keyboard call, since showSoftInput needs the
                // target view to have focus.
                addressField.requestFocus();
                titleView.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (manager != null)
                        {
                            manager.showSoftInput(addressField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }, 100);
            }
        }
    }
}
