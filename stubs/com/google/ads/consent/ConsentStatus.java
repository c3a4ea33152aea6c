/* Stand-in for the Consent SDK (not served): the status is kept in SharedPreferences, the location is unknown, and the ad providers are those that the stand-in's setting lists (none by default). */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
