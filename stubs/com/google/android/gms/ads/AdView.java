/* Stand-in for the AdMob SDK (not served): an ad service with no ad network here. Every load fails with no fill; nothing is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * This always reports no fill on the main thread, where AdMob would request an ad.
     */
    public void loadAd(AdRequest request) {
        AdRequest.fail(adListener);
    }

    public void destroy() {
        adListener = null;
    }
}
