package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric (starts the crash reporting kits, a service that can't be had here): it only
 * remembers that it was started.
 */
public class Fabric {

    private static boolean initialized;

    /**
     * Ignores context and kits; Fabric would start each kit here.
     */
    public static void with(Context context, Crashlytics... kits) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
