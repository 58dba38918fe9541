/*
 * Robolectric tests of what the home screen does with the app server while it starts: it registers
 * the device, stores the remote config, brings in a newer FAQ and help page, and blocks learning
 * features when an update is required. Each test points the app at a local AppServer that answers
 * from a data folder and records registrations in a temporary store folder. Tests switch servers,
 * or go offline, between calls to HomeHost.launch, which count as separate app starts. tearDown
 * stops the last server only when a test has not already stopped it and set it to null.
 */
package com.dordario.eew.view.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.util.crypto.CipherUtil;
import com.dordario.eew.view.about.AboutActivity;
import com.dordario.eew.view.help.HelpActivity;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerAtStartTest {

    private Application app;
    private AppPreferences settings;
    private AppServer server;
    private File store;

    @Before
    public void setUp() {
        HomeHost.holdBackgroundWork();
        app = RuntimeEnvironment.getApplication();
        settings = new AppPreferences(app);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        if (server != null)
            server.stop();
    }

    /** The server stand-in answering from the data folder, the app pointed at it. */
    private void startServer(File data) throws Exception {
        // A new temporary store is made for each server, so devices.txt only holds registrations
        // made against that server.
        store = Files.createTempDirectory("eew-store").toFile();
        server = TestHost.startServer(data, store);
    }

    private List<String> devices() throws Exception {
        File file = new File(store, "devices.txt");
        // Until the server records a device, devices.txt does not exist, so an empty list means
        // nothing has been registered yet.
        return file.exists() ? Files.readAllLines(file.toPath()) : java.util.Collections.emptyList();
    }

    @Test
    public void theDeviceRegistersOnceOnlineAndTheRemoteConfigSetsTheServerList() throws Exception {
        startServer(new File("stubs/server"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline; the real network info is saved so
        // it can be put back.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeHost.launch();
        assertTrue(devices().isEmpty());
        // While offline, the flag read with default true stays true, and it turns false only after
        // a successful registration.
        assertTrue(settings.getDefaultPrefs().getBoolean("4a2c65gi1", true));

        shadowOf(cm).setActiveNetworkInfo(online);
        HomeHost.launch();
        assertEquals(1, devices().size());
        // The single registration line has to contain this installation's id.
        assertTrue(devices().get(0).contains(InstallationId.getInstallationId(app)));
        assertFalse(settings.getDefaultPrefs().getBoolean("4a2c65gi1", true));
        // the remote config hands on the server's own list
        assertEquals(CipherUtil.encrypt("[\"" + server.getUrl() + "\",\"http://localhost:" + server.getPort() + "\"]"),
                settings.getConfigC());

        // A third start, already registered, must not add a second line.
        HomeHost.launch();
        assertEquals(1, devices().size());
    }

    /** The FAQ screen's message once its background work has run. */
    private static String faq(HelpActivity screen) {
        // The FAQ is loaded by held background work, so it is settled before the text is read.
        HomeHost.settle();
        return ((TextView) screen.findViewById(R.id.faq_msg)).getText().toString();
    }

    @Test
    public void theRemoteConfigBringsANewerFaqAndTheServersHelpPage() throws Exception {
        startServer(new File("stubs/server"));
        // The message shown with the default data, later swapped out of faq.json to prove which
        // version is on screen.
        String cached = faq(Robolectric.buildActivity(HelpActivity.class).setup().get());
        server.stop();

        // A data folder from TestHost.serverConfig, given the help entry raised from 2 to 3. Into
        // it goes a faq.json whose version goes from 2 to 3 and whose cached message becomes "The
        // newer FAQ".
        File data = TestHost.serverConfig("\"help\": 2", "\"help\": 3");
        String newer = new String(Files.readAllBytes(new File("stubs/server/faq.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"version\": 2", "\"version\": 3").replace(cached, "The newer FAQ");
        Files.write(new File(data, "faq.json").toPath(), newer.getBytes(StandardCharsets.UTF_8));
        startServer(data);
        HomeHost.launch();
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("The newer FAQ", faq(screen));
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_help, 0);
        // The help menu item opens the current server's URL with "/help/" added.
        assertEquals(server.getUrl() + "/help/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRequiredUpdateAsksForItAndRefusesTheLearningParts() throws Exception {
        // serverConfig is given the app entry going from 0 to 1; once launched, the home screen
        // shows the "new_update" dialog.
        startServer(TestHost.serverConfig("\"app\": 0", "\"app\": 1"));
        MainActivity home = HomeHost.launch();
        FragmentManager fm = home.getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag("new_update") != null);

        // Start, Today and Download are each refused with update_app_to_run; Settings and About
        // below still open.
        for (int button : new int[]{R.id.main_start, R.id.main_today, R.id.main_download}) {
            home.findViewById(button).performClick();
            assertTrue(TestHost.shows(home, R.string.update_app_to_run));
            assertNull(HomeHost.next(home));
        }
        home.findViewById(R.id.main_setting).performClick();
        assertEquals(PreferencesActivity.class, HomeHost.next(home));
        home.findViewById(R.id.main_about).performClick();
        assertEquals(AboutActivity.class, HomeHost.next(home));

        Drawer drawer = ReflectionHelpers.getField(home, "drawer");
        for (int item : new int[]{R.id.drawer_books, R.id.drawer_downloads, R.id.drawer_today, R.id.drawer_purchase}) {
            // The toast shadow is cleared before each drawer selection, so the latest toast can
            // only come from that item.
            ShadowToast.reset();
            drawer.setSelection(item, true);
            assertEquals(app.getString(R.string.update_app_to_run), ShadowToast.getTextOfLatestToast());
            assertNull(HomeHost.next(home));
        }

        TestHost.press(fm, "new_update", app.getString(R.string.pr_update));
        // The update button starts an activity whose data is the market_link string.
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(app.getString(R.string.market_link), market.getDataString());

        // the stored prompt state asks again at the next start, before the server answers
        server.stop();
        // The stopped server is set to null so tearDown does not stop it a second time.
        server = null;
        // With no server at all, the stored update state alone brings the dialog back and still
        // blocks Start.
        home = HomeHost.launch();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("new_update") != null);
        home.findViewById(R.id.main_start).performClick();
        assertTrue(TestHost.shows(home, R.string.update_app_to_run));

        // until the server no longer asks for it
        startServer(new File("stubs/server"));
        // A server with the default config no longer requires the update, and the stored flag is
        // cleared.
        HomeHost.launch();
        assertFalse(settings.isAppUpdateRequired());
    }
}
