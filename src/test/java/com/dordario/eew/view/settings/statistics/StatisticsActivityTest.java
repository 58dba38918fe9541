/*
 * Drives the statistics screen under Robolectric against the installed content database and three
 * studied words of book 1, checking its count rows, the word lists those rows open, and the reset
 * of one book's progress. setUp writes all progress through BookDatabase before the activity is
 * built, so the screen reads that state when it is created. The helpers read list rows by asking
 * each adapter for a fresh view instead of reading on-screen children. Every back press is
 * followed by idling the main looper so the detail fragment is gone before the next row is
 * clicked.
 */
package com.dordario.eew.view.settings.statistics;

import android.app.Application;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.scheduling.LearningData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

    /**
     * One day in milliseconds, used to place due dates one day before and one day after the
     * current time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private StatisticsActivity activity;

    @Before
    public void setUp() {
        TestHost.resetApp();
        Application app = RuntimeEnvironment.getApplication();
        // the content database, as MainActivity's start installs it
        TestHost.installContent(app);
        // progress of book 1: word 3 due yesterday (grade 0), word 45 due tomorrow (grade 5),
        // word 21 learned (grade 2)
        BookDatabase db = BookDatabase.getInstance(app);
        // Word 45 is saved first; the studied list below expects word045 at position 0 and a Unit
        // 1 word (word 3) at position 1.
        study(db, 45, 1, 0, System.currentTimeMillis() + DAY, 5);
        study(db, 3, 1, 0, System.currentTimeMillis() - DAY, 0);
        // Status 1 makes word 21 the only learned card, and grade 2 puts it in the 2-3 band, so
        // each grade band holds exactly one word.
        study(db, 21, 1, 1, System.currentTimeMillis(), 2);
        // setup() carries the activity through create, start and resume, so the counts it shows
        // come from the rows saved above.
        activity = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
    }

    /**
     * Writes one word's progress in three steps (the card with its status and next date, a stats
     * row, then its grade) into the store the statistics screen counts from.
     */
    private static void study(BookDatabase db, int word, int book, int learned, long next, int grade) {
        LearningData card = new LearningData(word, book);
        card.setStatus(learned);
        card.setNextLearnDate(next);
        db.saveCard(card);
        db.saveCardStats(word, book, 1);
        db.updateGrade(word, book, grade);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.statistic_list);
    }

    private String value(int row) {
        // A null convertView makes the adapter build a new row, so rows can be read whether or not
        // the ListView has laid them out.
        View view = list().getAdapter().getView(row, null, list());
        return ((TextView) view.findViewById(R.id.stats_value)).getText().toString();
    }

    private ListView details() {
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("detail_fragment");
        // Null when no detail list has been added, which lets a test assert that a row opened
        // nothing.
        return fragment == null ? null : fragment.getListView();
    }

    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private View shown(int text) {
        // Searches the whole decor view for the resource text; a null result means that text is
        // not on screen.
        return TestHost.findText(activity.getWindow().getDecorView(), activity.getString(text));
    }

    @Test
    public void countsOpenTheStudiedWordsAndResetDeletesTheBooksProgress() {
        // remaining, studied, in progress, learned, grades 0-1, 2-3, 4-5
        String[] expected = {"3597", "3", "2", "1", "1", "1", "1"};
        // Three words give studied 3; the two with status 0 are in progress and word 21 is
        // learned; grades 0, 2 and 5 fall one into each band.
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], value(i));

        // Row 1 is the studied count; clicking it adds the list fragment tagged detail_fragment.
        TestHost.clickRow(list(), 1);
        ListView words = details();
        assertEquals(3, words.getAdapter().getCount());
        assertEquals("word045", row(words, 0, R.id.statistic_title));
        assertEquals("Book 1", row(words, 0, R.id.statistic_book));
        assertEquals("Unit 3", row(words, 0, R.id.statistic_unit));
        assertEquals("Unit 1", row(words, 1, R.id.statistic_unit));

        // book 1 is not usable without its purchase: the word stays on this screen
        TestHost.clickRow(words, 0);
        assertNotNull(shown(R.string.no_database_error));
        // No activity start is recorded, so the word's own screen was never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        // Back pops the detail fragment; idling lets that pending transaction run before the next
        // lookup.
        shadowOf(activity.getMainLooper()).idle();
        BookDatabase db = BookDatabase.getInstance(activity);
        // A stats row of book 2 gives the reset something it must leave in place.
        db.saveCardStats(7, 2, 1);
        activity.findViewById(R.id.statistic_book1).performClick();
        shadowOf(activity).clickMenuItem(23);
        // With book 1 selected, the reset needs the yes button of the reset_db dialog; only book
        // 1's stats rows are then removed and the remaining row reads 600.
        TestHost.press(activity.getSupportFragmentManager(), "reset_db", activity.getString(R.string.pr_yes));
        assertEquals(0, db.queryStatsByBook(1).getCount());
        assertEquals(1, db.queryStatsByBook(2).getCount());
        assertEquals("600", value(0));
        assertNotNull(shown(R.string.reset_db_success));
    }

    @Test
    public void inProgressListIsOrderedByDueDateEmptyRowsStayAndUpdateBlocksTheWord() {
        // Row 2 (in progress) opens a popup of sort orders; the order_by_date text is found and
        // its parent clicked, since the parent is the view that takes the click.
        TestHost.clickRow(list(), 2);
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) TestHost.findText(popup, activity.getString(R.string.order_by_date)).getParent()).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ListView words = details();
        // Sorted by date, word 3 (due yesterday) comes first labelled ready_to_review, and word 45
        // (due tomorrow) second labelled tomorrow.
        assertEquals("word003", row(words, 0, R.id.statistic_title));
        assertEquals(activity.getString(R.string.ready_to_review), row(words, 0, R.id.statistic_unit));
        // In this order the book and the unit share one field, joined by a newline.
        assertEquals("Book 1\nUnit 3", row(words, 1, R.id.statistic_book));
        assertEquals(activity.getString(R.string.tomorrow), row(words, 1, R.id.statistic_unit));

        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        // word 3 was graded again elsewhere while this screen stayed open: grades 0-1 now list nothing
        BookDatabase.getInstance(activity).updateGrade(3, 1, 2);
        // Row 4 is the grades 0-1 band; it still opens a list, now with no rows, rather than
        // nothing.
        TestHost.clickRow(list(), 4);
        assertEquals(0, details().getAdapter().getCount());
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();

        // nothing studied in book 2: its rows open nothing
        activity.findViewById(R.id.statistic_book2).performClick();
        // With book 2 selected the studied count is 0, and clicking that row adds no detail
        // fragment.
        assertEquals("0", value(1));
        TestHost.clickRow(list(), 1);
        assertNull(details());

        // an update is required: a word asks for it instead of opening
        new com.dordario.eew.util.AppPreferences(activity).setAppUpdateState(1);
        activity.findViewById(R.id.statistic_book1).performClick();
        // Row 3 is the learned count, whose only word is word 21.
        TestHost.clickRow(list(), 3);
        assertEquals("word021", row(details(), 0, R.id.statistic_title));
        TestHost.clickRow(details(), 0);
        assertNotNull(shown(R.string.update_app_to_run));
    }
}
