/*
 * Checks how DatabaseHelper.attachAndMerge takes or refuses a downloaded book file, and how the
 * unit column queries behave for a unit with no rows. The checks run in a Robolectric app whose
 * content database is installed before each test. bookFile builds each book file as a fresh copy
 * of the installed content database, optionally changed by one SQL statement, so a test controls
 * exactly which tables, columns and rows the file carries. count reads the installed tables back
 * through DatabaseManager's shared connection, so it sees what a merge left there. The merge tests
 * read true as a refusal and false as a completed replacement.
 */
package com.dordario.eew.database;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.dordario.eew.TestHost;

import net.sqlcipher.Cursor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The install step of a downloaded book file (BillingPresenter's merge) and the unit columns read for playback. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * TemporaryFolder gives every test an empty folder that JUnit deletes afterwards; the book
     * files and the folder that can't be attached are made there.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        // The app is reset before the content database is installed, so every test starts from the
        // same installed rows.
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        TestHost.installContent(app);
    }

    /** A downloaded book file: a copy of the content database with sql run on it. */
    private String bookFile(String sql) throws Exception {
        // The name takes the number of entries already in the folder, so each call gets a new name
        // (book0, book1, ...). Files.copy fails on an existing target. A folder made by newFolder
        // also counts toward the number.
        File file = new File(temp.getRoot(), "book" + temp.getRoot().list().length);
        // Copies the installed content database file as it is on disk, so an unchanged copy has
        // exactly the installed tables and rows.
        Files.copy(app.getDatabasePath("thPL29G").toPath(), file.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        if (sql != null)
            db.execSQL(sql);
        // Closing before returning the path means the change is written by the time attachAndMerge
        // opens the file.
        db.close();
        return file.getPath();
    }

    private int count(String table, String where) {
        // Goes through the app's shared connection rather than the file, so the count reflects
        // what attachAndMerge left installed; a null where counts every row.
        Cursor cursor = DatabaseManager.getInstance(app).openDatabase().query(table, null, where, null, null, null, null);
        int count = cursor.getCount();
        // Only the cursor is closed; the shared database stays open for the app.
        cursor.close();
        return count;
    }

    @Test
    public void aBookFileReplacesTheTableOnlyWhenCompleteAndIsAlwaysDetached() throws Exception {
        // a file that can't be attached is refused
        assertTrue(DatabaseHelper.attachAndMerge(app, temp.newFolder().getPath(), "k", "Book1"));
        // a file without the book's last unit is refused, and the next file can still be attached
        assertTrue(DatabaseHelper.attachAndMerge(app, bookFile(null), "k", "Book2"));
        // a file whose table has other columns is refused and the installed rows stay
        String other = bookFile("DROP TABLE Book1");
        // Book1 is rebuilt with only _id, UnitID and Word and given 20 rows of unit 30. The file
        // then holds a last unit, but its columns differ from the installed table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(other, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TABLE Book1 (_id INTEGER PRIMARY KEY, UnitID INTEGER, Word TEXT)");
        for (int i = 0; i < 20; i++)
            db.execSQL("INSERT INTO Book1 (UnitID, Word) VALUES (30, 'w')");
        db.close();
        assertTrue(DatabaseHelper.attachAndMerge(app, other, "k", "Book1"));
        // Still 600 rows: the refused file's 20 rows did not replace the installed table.
        assertEquals(600, count("Book1", null));

        // A full copy with only unit 1's words changed is complete and has the right columns, so
        // it is merged (false).
        assertFalse(DatabaseHelper.attachAndMerge(app, bookFile("UPDATE Book1 SET Word = 'new' WHERE UnitID = 1"), "k", "Book1"));
        // All 20 rows of unit 1 now carry the new word, so the installed table was replaced by the
        // file's rows.
        assertEquals(20, count("Book1", "Word = 'new'"));

        // the readings are judged by the new file's rows of book 6, not the installed ones
        assertTrue(DatabaseHelper.attachAndMerge(app, bookFile(null), "k", "Readings"));
        // Setting every reading to book 6 gives the file rows of book 6, so this time the Readings
        // table is taken.
        assertFalse(DatabaseHelper.attachAndMerge(app, bookFile("UPDATE Readings SET BookID = 6"), "k", "Readings"));
        // 30 rows of book 6: the file's Readings table, with every row set to book 6, replaced the
        // installed one.
        assertEquals(30, count("Readings", "BookID = 6"));
    }

    @Test
    public void aUnitWithoutRowsGivesEmptyColumns() {
        // With 1 as the second argument the query yields 20 values. With 2, every column query and
        // the reading titles come back empty rather than failing.
        assertEquals(20, DatabaseHelper.queryIntColumn(app, 1, 1, 10).size());
        assertTrue(DatabaseHelper.queryIntColumn(app, 2, 1, 10).isEmpty());
        assertTrue(DatabaseHelper.queryStringColumn(app, 2, 1, 3).isEmpty());
        assertTrue(DatabaseHelper.queryReadingTitles(app, 2).isEmpty());
    }
}
