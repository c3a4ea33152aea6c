/* Stand-in for the Consent SDK (not served): the status is kept in SharedPreferences, the location is unknown, and the ad providers are those that the stand-in's setting lists (none by default). */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    /** The stand-in's settings: "ConsentStatus", and "AdProviders" as a JSON array of {id, name, url}. */
    public static final String PREFERENCES = "ConsentSdkStandIn";
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /**
     * Unlike the Consent SDK, asks no server and ignores the IDs: it posts the stored status on
     * the main thread and never reports failure.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("ConsentStatus", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("ConsentStatus", status.name()).apply();
    }

    /**
     * Always true, unlike the Consent SDK, which asks its server.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        List<AdProvider> providers = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(prefs.getString("AdProviders", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject provider = list.getJSONObject(i);
                providers.add(new AdProvider(provider.getString("id"), provider.getString("name"), provider.getString("url")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return providers;
    }
}
