/* Stand-in for the AdMob SDK (not served): an ad service with no ad network here. Every load fails with no fill; nothing is ever loaded. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
