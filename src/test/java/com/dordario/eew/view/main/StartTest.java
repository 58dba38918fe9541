/*
 * Runs the home screen against a started server and waits for its real content-database install to
 * finish. It then checks the database file, its open state and the rows of Book1, and that Start
 * opens the book shelf.
 */
package com.dordario.eew.view.main;

import android.content.Intent;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.view.books.BooksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Clears app state before each run, so the install happens from scratch.
        TestHost.resetApp();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeInstallsTheContentDatabaseAndStartOpensTheShelf() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls the activity's private databaseReady field for up to 30000 ms; a timeout fails the
        // test instead of hanging it.
        assertTrue(TestHost.waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "databaseReady"), 30000));
        // Ready alone is not enough, because the separate databaseFailed field must stay false as
        // well.
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "databaseFailed"));
        assertTrue(activity.getDatabasePath("thPL29G").exists());
        assertTrue(DatabaseManager.getInstance(activity).isDatabaseOpen());
        assertTrue(DatabaseHelper.hasEnoughRows(activity, "Book1"));

        activity.findViewById(R.id.main_start).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only the target class name of the started intent is compared.
        assertEquals(BooksActivity.class.getName(), next.getComponent().getClassName());
    }
}
