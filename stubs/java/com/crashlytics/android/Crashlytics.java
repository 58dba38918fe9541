package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (crash reporting, a service that can't be had here): what the app
 * reports goes to Logcat instead.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Crashlytics keeps custom keys, the user identifier and non-fatal exceptions to send with its
     * crash reports; this stub only writes them to Logcat.
     */
    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
