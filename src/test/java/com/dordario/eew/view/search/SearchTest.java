/*
 * Robolectric tests of the search screen over the installed content database. setUp resets the app
 * and installs the content, as the home screen would at start. Each test opens SearchActivity with
 * a different intent: a search action, a plain query extra, the "view" flag, or an assistant
 * search action. It reads the result rows through the row helper and checks clicks on rows against
 * the book and update checks.
 */
package com.dordario.eew.view.search;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.view.unit.EditedWord;
import com.dordario.eew.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Application app;

    @Before
    public void setUp() {
        TestHost.resetApp();
        // What MainActivity's start does: install and open the content database.
        app = RuntimeEnvironment.getApplication();
        TestHost.installContent(app);
    }

    private static SearchActivity open(Intent intent) {
        // The class is set on the caller's intent, so any action and extras it already has are
        // kept.
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static String row(ListView list, int position) {
        // Binds a fresh row view through the adapter and joins its word, book and unit texts with
        // "/", as in "word012/Book 1/Unit 1".
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.search_textview)).getText() + "/"
                + ((TextView) row.findViewById(R.id.search_book)).getText() + "/"
                + ((TextView) row.findViewById(R.id.search_unit)).getText();
    }

    @Test
    public void searchActionFindsTheWordAndPickingItMeetsTheBookCheck() {
        // The spaces around the query are trimmed before matching, so exactly one row comes back.
        SearchActivity activity = open(new Intent(Intent.ACTION_SEARCH).putExtra("query", " word012 "));
        ListView list = activity.findViewById(R.id.search_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("word012/Book 1/Unit 1", row(list, 0));

        // Nothing unlocks a book: the licence store refuses it, and no unit opens.
        TestHost.clickRow(list, 0);
        assertTrue(TestHost.shows(activity, activity.getString(R.string.no_database_error)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightToLeftQuerySearchesMeaningsWithEditedMeaningsFirst() {
        EditedWord edited = new EditedWord();
        edited.meaning = "معنی 12 ویرایش";
        // Book 1, unit 1, word 12 and book 1, unit 2, word 3 (global word numbers 12 and 23).
        BookDatabase.getInstance(app).saveEditedCard(12, edited);
        // The second edit gives "معنی 123 ویرایش", which also contains the query text.
        edited.meaning = "معنی 123 ویرایش";
        BookDatabase.getInstance(app).saveEditedCard(23, edited);

        SearchActivity activity = open(new Intent().putExtra("search_query", "معنی 12"));
        ListAdapter rows = ((ListView) activity.findViewById(R.id.search_list)).getAdapter();
        // Book 1 has "معنی 12" and "معنی 120".."معنی 129"; its own word 12 gives way to the edit.
        assertEquals(12, rows.getCount());
        assertEquals("معنی 12 ویرایش/Book 1/Unit 1", row(activity.findViewById(R.id.search_list), 0));
        assertEquals("معنی 123 ویرایش/Book 1/Unit 2", row(activity.findViewById(R.id.search_list), 1));
        assertEquals("معنی 120/Book 1/Unit 6", row(activity.findViewById(R.id.search_list), 2));
        for (int i = 0; i < rows.getCount(); i++)
            assertFalse(rows.getItem(i).equals("معنی 12"));
    }

    @Test
    public void entryPointsHintAndNotFound() {
        // From a screen's search: the hint only, then the query from the field searches.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("view", true)).setup();
        SearchActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.search_list);
        assertTrue(TestHost.shows(activity, activity.getString(R.string.make_search)));
        assertEquals(View.GONE, list.getVisibility());

        SearchView field = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // Submitting through the toolbar's SearchView searches in the same activity; the single
        // match, word600, is in Unit 30.
        field.setQuery("word60", true);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("word600/Book 1/Unit 30", row(list, 0));

        // The assistant's search action reaches this screen; no match hides the rows and names the query.
        Intent assistant = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "zzz");
        // The manifest must route the assistant's search action to this activity.
        assertEquals(SearchActivity.class.getName(),
                app.getPackageManager().resolveActivity(assistant, 0).activityInfo.name);
        // newIntent delivers the query to the running activity. No match shows search_fail1, then
        // the quoted query, then search_fail2, and the list is hidden and empty.
        controller.newIntent(assistant);
        String message = activity.getString(R.string.search_fail1) + " 'zzz' " + activity.getString(R.string.search_fail2);
        assertTrue(TestHost.shows(activity, message));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void requiredAppUpdateStopsOpeningTheUnit() {
        // Update state 1 makes a row click show update_app_to_run, and no unit opens.
        new AppPreferences(app).setAppUpdateState(1);
        SearchActivity activity = open(new Intent().putExtra("search_query", "word001"));
        TestHost.clickRow(activity.findViewById(R.id.search_list), 0);
        assertTrue(TestHost.shows(activity, activity.getString(R.string.update_app_to_run)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
