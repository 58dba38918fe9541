package app.logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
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

    /**
     * Formats the message with the arguments the way String.format does, when there are any; a
     * message that is no format (an exception's text, say) is logged with the arguments after it.
     */
    public static void logMessage(String message, Object... args) {
        String text = String.valueOf(message);
        if (args.length > 0) {
            try {
                text = text.indexOf('%') < 0 ? text + " " + Arrays.toString(args) : String.format(Locale.US, text, args);
            } catch (IllegalFormatException e) {
                text += " " + Arrays.toString(args);
            }
        }
        Log.i(TAG, text);
    }
}
