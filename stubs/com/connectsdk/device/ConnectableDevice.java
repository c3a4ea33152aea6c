/* Stand-in for Connect SDK (not served): no network discovery; the renderers that the stand-in's setting lists are found, and they fetch what they are told to play or open over HTTP, as a TV would. */
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.WebAppSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A renderer: it connects (asking for its PIN first when it has one) and fetches what it is told to play or open. */
public class ConnectableDevice {
    public static final String TV_USER_AGENT = "Mozilla/5.0 (SMART-TV; Linux) AppleWebKit/537.36 (KHTML, like Gecko) TV Safari/537.36";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final String id;
    private final String friendlyName;
    private final DeviceService service;
    private final String pin;
    private boolean connected;
    private MediaInfo playingMedia;

    public ConnectableDevice(String id, String friendlyName, DeviceService service, String pin) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.service = service;
        this.pin = pin;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getConnectedServiceNames() {
        return service.getServiceName();
    }

    public DeviceService getServiceByName(String name) {
        return service.getServiceName().equals(name) ? service : null;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public List<ConnectableDeviceListener> getListeners() {
        return listeners;
    }

    /**
     * The pairing type is ignored in this stub, unlike Connect SDK, which passes it on to the
     * device's services.
     */
    public void setPairingType(DeviceService.PairingType pairingType) {
    }

    /** What the renderer plays: the last media that it fetched. */
    public MediaInfo getPlayingMedia() {
        return playingMedia;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        handler.post(new Runnable() {
            public void run() {
                if (pin == null || pin.equals("")) {
                    ready();
                } else {
                    for (ConnectableDeviceListener listener : listeners) listener.onPairingRequired(ConnectableDevice.this, service, DeviceService.PairingType.PIN_CODE);
                }
            }
        });
    }

    public void sendPairingKey(final String key) {
        handler.post(new Runnable() {
            public void run() {
                if (key.equals(pin)) {
                    ready();
                } else {
                    for (ConnectableDeviceListener listener : listeners) listener.onConnectionFailed(ConnectableDevice.this, new ServiceCommandError("Wrong pairing code"));
                }
            }
        });
    }

    private void ready() {
        connected = true;
        for (ConnectableDeviceListener listener : listeners) listener.onDeviceReady(this);
    }

    public void disconnect() {
        connected = false;
        for (ConnectableDeviceListener listener : listeners) listener.onDeviceDisconnected(this);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCapability(Class<T> capability) {
        if (capability == MediaPlayer.class) return (T) new MediaPlayer() {
            public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, final LaunchListener listener) {
                fetch(mediaInfo.getUrl(), new Result() {
                    public void done(ServiceCommandError error) {
                        if (error == null) {
                            playingMedia = mediaInfo;
                            listener.onSuccess(mediaInfo);
                        } else {
                            listener.onError(error);
                        }
                    }
                });
            }
        };
        if (capability == Launcher.class) return (T) new Launcher() {
            public void launchBrowser(String url, final AppLaunchListener listener) {
                fetch(url, new Result() {
                    public void done(ServiceCommandError error) {
                        if (error == null) listener.onSuccess(url);
                        else listener.onError(error);
                    }
                });
            }
        };
        if (capability == WebAppLauncher.class) return (T) new WebAppLauncher() {
            public void launchWebApp(String webAppId, boolean relaunchIfRunning, WebAppSession.LaunchListener listener) {
                // Always reports success at once with an empty session and contacts nothing in
                // this stub, unlike Connect SDK, which launches the web app on the device and can
                // fail.
                listener.onSuccess(new WebAppSession());
            }
        };
        return null;
    }

    private interface Result {
        void done(ServiceCommandError error);
    }

    /** Requests the URL as a TV would and reads the start of the answer. */
    private void fetch(final String url, final Result result) {
        new Thread(new Runnable() {
            public void run() {
                ServiceCommandError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("User-Agent", TV_USER_AGENT);
                    int code = connection.getResponseCode();
                    if (code < 200 || code > 299) {
                        error = new ServiceCommandError("HTTP " + code);
                    } else {
                        InputStream in = connection.getInputStream();
                        in.read(new byte[4096]);
                        in.close();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    error = new ServiceCommandError(String.valueOf(e.getMessage()));
                }
                final ServiceCommandError finalError = error;
                handler.post(new Runnable() {
                    public void run() {
                        result.done(finalError);
                    }
                });
            }
        }).start();
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
