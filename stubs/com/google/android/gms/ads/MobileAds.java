/* Stand-in for the AdMob SDK (not served): an ad service with no ad network here. Every load fails with no fill; nothing is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * This does nothing, unlike AdMob's SDK setup.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
