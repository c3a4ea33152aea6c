/* Stand-in for the AdMob SDK (not served): an ad service with no ad network here. Every load fails with no fill; nothing is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.fail(adListener);
    }

    /**
     * This is always false, where AdMob gives true after a successful load.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
