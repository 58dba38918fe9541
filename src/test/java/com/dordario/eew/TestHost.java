package com.dordario.eew;

import android.app.Application;
import android.os.Looper;

import com.dordario.eew.util.AppPreferences;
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
    };

    public static void resetApp() {
        for (String[] s : SINGLETONS) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(s[0]), s[1], null);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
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
}
