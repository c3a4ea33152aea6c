/* Stand-in for Connect SDK (not served): no network discovery; the renderers that the stand-in's setting lists are found, and they fetch what they are told to play or open over HTTP, as a TV would. */
package com.connectsdk.service.capability;

import com.connectsdk.service.sessions.WebAppSession;

/**
 * Declares only launchWebApp, one of several in Connect SDK.
 */
public interface WebAppLauncher {
    void launchWebApp(String webAppId, boolean relaunchIfRunning, WebAppSession.LaunchListener listener);
}
