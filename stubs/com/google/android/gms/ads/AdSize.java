/* Stand-in for the AdMob SDK (not served): an ad service with no ad network here. Every load fails with no fill; nothing is ever loaded. */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * This size has no width or height, unlike AdMob's sizes.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
