/* Stand-in for Connect SDK (not served): no network discovery; the renderers that the stand-in's setting lists are found, and they fetch what they are told to play or open over HTTP, as a TV would. */
package com.connectsdk.service;

/**
 * Implements no capability, unlike Connect SDK's.
 */
public class FireTVService extends DeviceService {
    public FireTVService() {
        super("FireTV");
    }
}
