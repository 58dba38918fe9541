package com.dordario.eew;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.util.crypto.CipherUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests and in the start launcher: the server stand-in on loopback with the
 * app's API server list pointed at it, a fresh app state for each test, and waiting for the
 * app's background work.
 */
public final class TestHost {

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

    /** Starts the server stand-in on a free loopback port and points the app at it. */
    public static AppServer startServer() throws Exception {
        File store = Files.createTempDirectory("eew-server").toFile();
        AppServer server = AppServer.start(0, new File("stubs/server"), store);
        Application app = RuntimeEnvironment.getApplication();
        new AppPreferences(app).setConfigC(CipherUtil.encrypt("[\"" + server.getUrl() + "\"]"));
        return server;
    }

    /** Runs the main looper and lets background threads work until done() or the timeout. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The view under root that shows text (a label, a button, a crouton), or null. */
    public static View findText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString()))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Presses the button labelled text on the dialog that fm shows under tag. */
    public static void press(FragmentManager fm, String tag, CharSequence text) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        findText(dialog.getDialog().getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
