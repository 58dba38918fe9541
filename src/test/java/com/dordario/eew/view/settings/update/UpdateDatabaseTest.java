/*
 * Exercises the book update screen against a stub AppServer and the stored preference flags: the
 * automatic server check of the first visit, the per-book status rows it produces, and the licence
 * check a row click runs into. A server is started only inside the tests that need one and stopped
 * in tearDown. Waits poll through TestHost.waitFor for up to 10 seconds, because the check's
 * answer arrives after setup() returns. The second test keeps one activity across three conditions
 * in turn: no server, a server under maintenance, then no active network.
 */
package com.dordario.eew.view.settings.update;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateDatabaseTest {

    private Application app;
    private AppServer server;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The server stays null when a test never started one, or failed before reaching that
        // step.
        if (server != null)
            server.stop();
    }

    private static String status(ListView list, int position) {
        // Joins a row's title and value as "title: value", building the row through the adapter
        // with no convertView so any position can be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.stats_title)).getText() + ": "
                + ((TextView) row.findViewById(R.id.stats_value)).getText();
    }

    @Test
    public void firstVisitChecksTheServerAndABookRowMeetsTheLicenceCheck() throws Exception {
        server = TestHost.startServer();
        AppPreferences prefs = new AppPreferences(app);
        // Flag 3 is set before the visit so the rows can show that it survives the server's
        // answer.
        prefs.setFlagAt(3, true);
        UpdateDatabaseActivity activity = Robolectric.buildActivity(UpdateDatabaseActivity.class).setup().get();
        // The visit itself marks the welcome as shown.
        assertTrue(prefs.isWelcomeShown());
        assertTrue(TestHost.waitFor(() -> TestHost.shows(activity, R.string.database_list_updated), 10000));
        // Once the updated message is shown, the progress fragment has already been removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress"));

        // The server has book 1 at version 9 against the stored 8; book 3 keeps its stored flag.
        ListView list = activity.findViewById(R.id.update_list);
        String[] books = activity.getResources().getStringArray(R.array.books_update);
        String available = activity.getString(R.string.update_available);
        String upToDate = activity.getString(R.string.book_updated);
        // Rows 0 and 2 read update_available (book 1 from the newer server version, book 3 from
        // its kept flag); the other four rows read book_updated.
        for (int i = 0; i < 6; i++)
            assertEquals(books[i] + ": " + (i == 0 || i == 2 ? available : upToDate), status(list, i));
        // Flag indexes are book numbers, one more than the row: book 1's flag is now set and book
        // 2's is not.
        assertTrue(prefs.getFlagAt(1));
        assertFalse(prefs.getFlagAt(2));

        // Nothing unlocks a book: the licence store refuses book 1 before any download.
        TestHost.clickRow(list, 0);
        // The refusal message shows, and neither the update-again dialog nor a new activity
        // follows it.
        assertTrue(TestHost.shows(activity, R.string.no_database_error));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("update-again"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkWithoutAnswerUnderMaintenanceAndOffline() throws Exception {
        // No server set: the first visit's check gets no answer.
        AppPreferences prefs = new AppPreferences(app);
        UpdateDatabaseActivity activity = Robolectric.buildActivity(UpdateDatabaseActivity.class).setup().get();
        // Without a server the first visit's check ends in no_response_from_server.
        assertTrue(TestHost.waitFor(() -> TestHost.shows(activity, R.string.no_response_from_server), 10000));

        // A server that says it is under maintenance: no flag is set.
        server = TestHost.startServer(TestHost.serverConfig("\"maintenance\": false", "\"maintenance\": true"),
                Files.createTempDirectory("eew-store").toFile());
        // The update button repeats the check by hand, now against the server started with
        // maintenance set to true.
        activity.findViewById(R.id.update_btn).performClick();
        assertTrue(TestHost.waitFor(() -> TestHost.shows(activity, R.string.server_maintenance), 10000));
        // The maintenance answer leaves book 1's flag unset.
        assertFalse(prefs.getFlagAt(1));

        // Offline: only the message, and no progress dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the button shows its message at once, so idling the looper is
        // enough and no wait is needed.
        activity.findViewById(R.id.update_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestHost.shows(activity, R.string.no_internet_available));
        // The offline path never adds the progress fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress"));

        // A later visit does not check by itself.
        UpdateDatabaseActivity again = Robolectric.buildActivity(UpdateDatabaseActivity.class).setup().get();
        // This second activity shares the same preferences and is still offline; a check of its
        // own would have shown no_internet_available.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestHost.shows(again, R.string.no_internet_available));
    }
}
