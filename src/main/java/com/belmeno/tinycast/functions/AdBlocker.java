package com.belmeno.tinycast.functions;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The host list is static, shared by every instance and loaded once per process. It is read and
 * sorted whole before it replaces the empty list, so lookups never see a partial one.
 */
public class AdBlocker {
    private static volatile List<String> blockedHosts = new ArrayList<>();

    // Init method of the class
    public AdBlocker(Context context) {
        // Loading runs on a background thread, so the constructor returns before the list is
        // filled.
        if (blockedHosts.isEmpty()) {
            loadBlockList(context);
        }
    }

    // The method that extracts the hostname of the url
    private static String extractHost(String url) throws MalformedURLException {
        URL refurl = new URL(url);
        String host = refurl.getHost();
        if(host.startsWith("www.")) {
            host = host.substring("www.".length());
        }
        return host;
    }

    // Load the blocklist from the asset file
    private static void loadBlockList(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("adBlockList.txt")))) {
                    // Add every line to the list
                    List<String> hosts = new ArrayList<>();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Entries are lowercased with the default locale, the same way lookups
                        // are, so both sides compare alike.
                        hosts.add(line.toLowerCase(Locale.getDefault()));
                    }

                    // Sort the list
                    Collections.sort(hosts);
                    blockedHosts = hosts;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // The method that searches for the host of the url in the loaded host list
    public boolean isBlocked(String url) {
        try {
            String host = extractHost(url);
            return Collections.binarySearch(blockedHosts, host.toLowerCase(Locale.getDefault())) >= 0;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
