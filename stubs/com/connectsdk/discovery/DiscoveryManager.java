/* Stand-in for Connect SDK (not served): no network discovery; the renderers that the stand-in's setting lists are found, and they fetch what they are told to play or open over HTTP, as a TV would. */
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Discovery finds the renderers listed in the SharedPreferences file "ConnectSdkStandIn", key
 * "Renderers": a JSON array of {"id", "name", "service" (Chromecast, DLNA, FireTV or Roku), "pin"}.
 */
public class DiscoveryManager {
    public static final String PREFERENCES = "ConnectSdkStandIn";

    public enum PairingLevel {
        OFF, ON
    }

    private static DiscoveryManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();

    private DiscoveryManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        instance = new DiscoveryManager(context.getApplicationContext());
    }

    public static synchronized DiscoveryManager getInstance() {
        // Gives null before init in this stub, unlike Connect SDK, which throws an error telling
        // the caller to call init first.
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Ignored in this stub, unlike Connect SDK, which keeps the level for later pairing.
     */
    public void setPairingLevel(PairingLevel pairingLevel) {
    }

    /**
     * Ignored in this stub, unlike Connect SDK, which registers the service class with its
     * discovery provider.
     */
    public void registerDeviceService(Class<?> deviceService, Class<?> discoveryProvider) {
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return devices;
    }

    public void start() {
        try {
            JSONArray renderers = new JSONArray(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("Renderers", "[]"));
            for (int i = 0; i < renderers.length(); i++) {
                JSONObject renderer = renderers.getJSONObject(i);
                String id = renderer.getString("id");
                if (devices.containsKey(id)) continue;
                final ConnectableDevice device = new ConnectableDevice(id, renderer.optString("name", id), service(renderer.optString("service", "DLNA")), renderer.optString("pin", ""));
                devices.put(id, device);
                handler.post(new Runnable() {
                    public void run() {
                        for (DiscoveryManagerListener listener : listeners) listener.onDeviceAdded(DiscoveryManager.this, device);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static DeviceService service(String name) {
        switch (name) {
            case "Chromecast": return new CastService();
            case "FireTV": return new FireTVService();
            case "Roku": return new RokuService();
            default: return new DLNAService();
        }
    }

    /**
     * Does nothing in this stub, unlike Connect SDK, which stops its discovery providers.
     */
    public void stop() {
    }

    public void onDestroy() {
        listeners.clear();
        devices.clear();
    }
}
