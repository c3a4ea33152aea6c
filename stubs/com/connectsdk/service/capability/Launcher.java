/* Stand-in for Connect SDK (not served): no network discovery; the renderers that the stand-in's setting lists are found, and they fetch what they are told to play or open over HTTP, as a TV would. */
package com.connectsdk.service.capability;

import com.connectsdk.service.command.ServiceCommandError;

/**
 * Declares only launchBrowser of Connect SDK's many launch methods.
 */
public interface Launcher {
    void launchBrowser(String url, AppLaunchListener listener);

    interface AppLaunchListener {
        void onSuccess(Object launchSession);

        void onError(ServiceCommandError error);
    }
}
