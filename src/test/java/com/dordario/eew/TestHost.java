/*
 * Static helpers shared by the Robolectric tests and StartApp. A test calls resetApp and
 * startServer before it builds an activity, then drives the app with waitFor, which runs the main
 * looper between polls. It finds and presses views by their type and shown text. Every finder
 * searches depth-first and returns the first match, and the press and row helpers idle the main
 * looper after acting so the results are visible to the next check.
 */
package com.dordario.eew;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.util.crypto.CipherUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests and in the start launcher: the server stand-in on loopback with the
 * app's API server list pointed at it, a fresh app state for each test, the content the app's
 * start installs, waiting for the app's background work, and finding and pressing what a screen
 * shows.
 */
public final class TestHost {

    /**
     * Not instantiable; every member is static.
     */
    private TestHost() {
    }

    /** The app keeps these singletons per process; each test's Application gets new ones. */
    private static final String[][] SINGLETONS = {
            {"com.dordario.eew.database.BookDatabase", "instance"},
            {"com.dordario.eew.database.DatabaseHelper", "instance"},
            {"com.dordario.eew.database.DatabaseManager", "instance"},
            {"com.dordario.eew.database.SoundData", "instance"},
            {"com.dordario.eew.network.NetworkClient", "instance"},
            {"com.dordario.eew.view.downloads.DownloadManager", "instance"},
            {"com.dordario.eew.view.downloads.DownloadNotifier", "instance"},
            {"com.dordario.eew.util.InstallationId", "installationId"},
            // the crouton library's queue: a crouton left from an earlier test would hold back the next
            {"de.keyboardsurfer.android.widget.crouton.Manager", "INSTANCE"},
    };

    public static void resetApp() {
        for (String[] s : SINGLETONS) {
            try {
                // Each pair names a class and one of its static fields, which is set to null. A
                // class that is not found fails the test at once with an AssertionError.
                ReflectionHelpers.setStaticField(Class.forName(s[0]), s[1], null);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // StorageUtils keeps the app's folder from the first external storage the process saw;
        // each test's Application has its own, so a file changed there stays with its test.
        StorageUtils.setAppDirectory(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/.Publisher/4000 Essential English Words");
    }

    /** What MainActivity's start does off the main thread: install and open the content database. */
    public static void installContent(Application app) {
        // Runs on the calling thread, in this order: the file is upgraded before it is opened, and
        // prepared only once it is open.
        DatabaseHelper.getInstance(app).upgradeDatabase(app);
        DatabaseManager.getInstance(app).openDatabase();
        DatabaseSetup.prepareDatabase(app);
    }

    /** Starts the server stand-in on a free loopback port and points the app and its remote config at it. */
    public static AppServer startServer() throws Exception {
        // Each call gets a new temporary store folder, so data the app sent does not carry over
        // between tests.
        return startServer(new File("stubs/server"), Files.createTempDirectory("eew-server").toFile());
    }

    /** The same, answering from the data folder; store receives what the app sends. */
    public static AppServer startServer(File data, File store) throws Exception {
        // Port 0 asks the system for a free port, which is read back through getUrl.
        AppServer server = AppServer.start(0, data, store);
        Application app = RuntimeEnvironment.getApplication();
        // The app's server list is a JSON array holding this one URL, stored in the app's
        // preferences after CipherUtil.encrypt.
        new AppPreferences(app).setConfigC(CipherUtil.encrypt("[\"" + server.getUrl() + "\"]"));
        // A system property holds for the rest of the JVM's run, not only for this test.
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.getUrl() + "/remote-config");
        return server;
    }

    /** A data folder for the server stand-in: its config.json with from replaced by to. */
    public static File serverConfig(String from, String to) throws Exception {
        File data = Files.createTempDirectory("eew-data").toFile();
        String config = new String(Files.readAllBytes(new File("stubs/server/config.json").toPath()), StandardCharsets.UTF_8);
        // A plain text replace: every occurrence of from changes, and a from that is not in the
        // file leaves the copy unchanged.
        Files.write(new File(data, "config.json").toPath(), config.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** Runs the main looper and lets background threads work until done() or the timeout. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline. Background threads run for real while this thread sleeps 50 ms
        // between polls.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, since Robolectric's paused looper runs
            // them only when asked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt status is restored so the caller can see it, and the wait counts
                // as failed.
                return false;
            }
        }
        // One last idle and check at the deadline, so work that finished during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The first view of the type under root, showing text unless text is null; or null. */
    public static <T extends View> T find(View root, Class<T> type, CharSequence text) {
        // The root itself is checked first. When text is set, only a TextView can match, and the
        // two strings must be exactly equal.
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())))
            return type.cast(root);
        // The loop condition stops at once when the root is not a ViewGroup, so the search ends at
        // leaves.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The view under root that shows text (a label, a button, a crouton), or null. */
    public static View findText(View root, CharSequence text) {
        return find(root, TextView.class, text);
    }

    /** True when the activity's window shows the text (a label, a button, a crouton). */
    public static boolean shows(Activity activity, CharSequence text) {
        // Idles first, so that text posted to the main looper, such as a crouton, is on screen
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    public static boolean shows(Activity activity, int text) {
        // Resolves the string resource with the activity's own resources and configuration.
        return shows(activity, activity.getString(text));
    }

    /** Presses the view of the type labelled text (a button) on the dialog that fm shows under tag. */
    public static void press(FragmentManager fm, String tag, Class<? extends TextView> type, CharSequence text) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        // Fails with the tag as its message when no fragment has that tag; the cast fails if the
        // fragment is not a DialogFragment.
        assertNotNull(tag, dialog);
        View button = find(dialog.getDialog().getWindow().getDecorView(), type, text);
        assertNotNull(text.toString(), button);
        // performClick runs the click listener at once. The idle after it lets whatever the click
        // posted, such as a dismissal, take place.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the button labelled text on the dialog that fm shows under tag. */
    public static void press(FragmentManager fm, String tag, CharSequence text) {
        press(fm, tag, TextView.class, text);
    }

    public static void press(FragmentActivity activity, String tag, int text) {
        press(activity.getSupportFragmentManager(), tag, activity.getString(text));
    }

    /** Taps row position of the list as a finger does. */
    public static void clickRow(ListView list, int position) {
        // Builds a new row view from the adapter instead of using the row on screen. It also
        // passes position as the id, so a listener that reads the id gets the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest toast, as its view shows it. */
    public static String toast() {
        // Reads the text from the toast's own view. It fails when no toast was shown, or when the
        // toast's view is not a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Waits until the latest toast says text, then clears the toasts. */
    public static void waitForToast(Context context, int text) {
        String message = context.getString(text);
        // Waits up to 10 seconds. The reset afterwards means a later wait sees only new toasts.
        assertTrue(waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()), 10000));
        ShadowToast.reset();
    }
}
