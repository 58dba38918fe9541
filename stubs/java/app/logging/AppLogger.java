package app.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for the app's logging facade (imported under several package names in the first
 * commit; this is the one class). Everything goes to Logcat under one tag.
 */
public final class AppLogger {

    private static final String TAG = "EEW";

    private AppLogger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Throwable e) {
        Log.w(TAG, e);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "error", e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    /** Formats the message with the arguments the way String.format does, when there are any. */
    public static void logMessage(String message, Object... args) {
        Log.i(TAG, args.length == 0 ? String.valueOf(message) : String.format(Locale.US, message, args));
    }
}
