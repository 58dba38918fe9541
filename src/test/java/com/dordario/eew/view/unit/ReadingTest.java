/*
 * Checks the reading page of unit 2: how its text is laid out with its translation and bold words
 * under different stored preferences, and how the edit, save, cancel and reset menu items change
 * what is shown and stored. Each test first stores preferences or changes the content database,
 * then opens the unit through UnitActivityTest.open and finds the reading page's view among the
 * pager's fragments.
 */
package com.dordario.eew.view.unit;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dordario.eew.view.unit.UnitActivityTest.menu;
import static com.dordario.eew.view.unit.UnitActivityTest.open;
import static com.dordario.eew.view.unit.UnitActivityTest.shows;
import static com.dordario.eew.view.unit.UnitActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * The first line of unit 2's reading in the installed test content; tests compare the start of
     * the shown text against it.
     */
    private static final String LINE1 = "Line 1 of the placeholder reading of unit 2: word021, word022, word023, word024, word025.";

    private Application app;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        // The content database every reading is loaded from must be in place before any activity
        // is opened.
        TestHost.installContent(app);
    }

    private static View reading(UnitActivity activity) {
        // The reading is page 1 of the unit pager, found by the tag the adapter gives that
        // position.
        return activity.getSupportFragmentManager().findFragmentByTag(
                BaseFragmentPagerAdapter.makeFragmentName(R.id.unit_pager, 1)).getView();
    }

    /** The text spans set bold over the first occurrence of word. */
    private static boolean bold(View reading, String word) {
        Spanned content = (Spanned) ((TextView) reading.findViewById(R.id.read_content)).getText();
        // The word must occur in the text. Spans are taken over its range, and a bold span counts
        // only if it starts at or before the word, so one beginning inside it is not enough.
        int at = content.toString().indexOf(word);
        for (StyleSpan span : content.getSpans(at, at + word.length(), StyleSpan.class))
            if (span.getStyle() == Typeface.BOLD && content.getSpanStart(span) <= at)
                return true;
        return false;
    }

    @Test
    public void readingInterleavesItsTranslationAndIsEditedAndReset() {
        // Stores a flag under this key before opening; the assertions below show the layout it
        // leads to.
        new AppPreferences(app).putBoolean("atZlsmrs9RqD", true);
        UnitActivity activity = open(app, -1);
        View reading = reading(activity);
        assertEquals("Reading 2", text(reading, R.id.read_title));
        assertTrue(shows(reading, R.id.read_title_trans));
        String content = text(reading, R.id.read_content);
        assertTrue(content, content.startsWith(LINE1 + "\nترجمه خط 1\nLine 2 "));
        assertTrue(bold(reading, "word023"));

        menu(activity, R.id.menu_edit_reading);
        ((EditText) reading.findViewById(R.id.reading_edit_text)).setText("My own reading.");
        ((EditText) reading.findViewById(R.id.title_edit_text)).setText("My title\n\n"); // pasted
        menu(activity, R.id.menu_save_reading);
        assertEquals("My own reading.", text(reading, R.id.read_content));
        assertEquals("My title", text(reading, R.id.read_title));
        // Opening the editor and cancelling must leave the editors holding the saved text, not the
        // installed reading.
        menu(activity, R.id.menu_edit_reading); // the editors start from what was saved
        menu(activity, R.id.menu_cancel_reading);
        assertEquals("My own reading.", text(reading, R.id.reading_edit_text));
        assertEquals("My title", text(reading, R.id.title_edit_text));
        // The edit is stored per book and unit, here book 1, unit 2.
        assertEquals("My own reading.", BookDatabase.getInstance(app).getEditedReading(1, 2).reading);

        // A new activity shows the edit comes back from storage and not from the earlier screen's
        // state.
        activity = open(app, -1);
        reading = reading(activity);
        assertEquals("My own reading.", text(reading, R.id.read_content));
        menu(activity, R.id.menu_edit_reading);
        menu(activity, R.id.menu_reset_reading);
        assertTrue(text(reading, R.id.read_content).startsWith(LINE1 + "\n"));
        // Reset removes the stored edit, so the installed reading returns.
        assertNull(BookDatabase.getInstance(app).getEditedReading(1, 2));
    }

    @Test
    public void readingWithoutTranslationOrBoldWords() {
        // With this array stored there are no translation lines between reading lines, no title
        // translation and no bold words.
        new AppPreferences(app).writeBooleanArray(new Boolean[]{true, true, false}, "2AQbB7wszuRP");
        View reading = reading(open(app, -1));
        assertTrue(text(reading, R.id.read_content).startsWith(LINE1 + "\nLine 2 "));
        assertFalse(shows(reading, R.id.read_title_trans));
        assertFalse(bold(reading, "word023"));
    }

    /** A translation with fewer lines than the reading shows whole under it, also after editing. */
    @Test
    public void shorterTranslationShowsInItsOwnView() {
        // Rewrites the reading's translation as a single line directly in the database file, then
        // closes it so the activity opened next reads the changed row.
        SQLiteDatabase content = SQLiteDatabase.openDatabase(app.getDatabasePath("thPL29G").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("ReadingTranslate", "ترجمه خط 1");
        content.update("Readings", values, "BookID = ? AND UnitID = ?", new String[]{"1", "2"});
        content.close();
        UnitActivity activity = open(app, -1);
        View reading = reading(activity);
        // The reading lines now run on without translation lines, and the one translation line
        // shows in its own view.
        assertTrue(text(reading, R.id.read_content).startsWith(LINE1 + "\nLine 2 "));
        assertEquals("ترجمه خط 1", text(reading, R.id.read_content_translate));
        assertTrue(shows(reading, R.id.read_content_translate));
        menu(activity, R.id.menu_edit_reading);
        menu(activity, R.id.menu_cancel_reading);
        // Cancel and reset must both keep that separate view shown.
        assertTrue(shows(reading, R.id.read_content_translate));
        menu(activity, R.id.menu_edit_reading);
        menu(activity, R.id.menu_reset_reading);
        assertTrue(shows(reading, R.id.read_content_translate));
    }
}
