/* Stand-in for Crashlytics (not served): a crash reporting service; it does nothing. */
package com.crashlytics.android;

/**
 * Empty: reports nothing.
 */
public class Crashlytics {
}
