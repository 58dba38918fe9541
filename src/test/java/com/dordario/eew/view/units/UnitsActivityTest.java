/*
 * Checks the units list of a book and how a row tap opens a unit. Both tests reset the app and
 * install content first, then open UnitsActivity for book 1. One test seeds card statistics to
 * check a row's progress. The other checks that the trial refuses units past ten. Row taps go
 * through TestHost.clickRow on the list view.
 */
package com.dordario.eew.view.units;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.view.unit.UnitActivity;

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
public class UnitsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        TestHost.installContent(app);
    }

    private static UnitsActivity open(int book) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitsActivity.class).putExtra("book_num", book);
        // setup() carries the activity through create, start and resume, so the list is filled
        // before any assertion.
        return Robolectric.buildActivity(UnitsActivity.class, intent).setup().get();
    }

    private static void tap(UnitsActivity activity, int position) {
        TestHost.clickRow(activity.findViewById(android.R.id.list), position);
    }

    @Test
    public void listsThirtyUnitsWithTheirProgressAndOpensOne() {
        BookDatabase cards = BookDatabase.getInstance(app);
        // Words 21 to 32, twelve of unit 2's twenty, are saved with 1. Word 33 is saved with 0 and
        // doesn't count. Twelve of twenty gives the 60.
        for (int w = 21; w <= 32; w++) cards.saveCardStats(w, 1, 1);
        cards.saveCardStats(33, 1, 0);

        UnitsActivity activity = open(1);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(30, list.getAdapter().getCount());
        // Row index 1 is unit 2, because rows are zero-based.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Unit 2", ((TextView) row.findViewById(R.id.unit_title)).getText().toString());
        assertEquals(60, ((ProgressBar) row.findViewById(R.id.unit_bar)).getProgress());
        assertEquals("60 %", ((TextView) row.findViewById(R.id.unit_bar_text)).getText().toString());

        // Row 2 opens unit 3: the started intent carries position plus one as unit_id, along with
        // the book number.
        tap(activity, 2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("unit_id", 0));
        assertEquals(1, next.getIntExtra("book_num", 0));
    }

    /** Book 1 without its licence is the trial: units 11 to 30 are refused with the message. */
    @Test
    public void bookOnesTrialRefusesTheUnitsAfterTen() {
        UnitsActivity activity = open(1);
        View root = activity.getWindow().getDecorView();
        // Row 10 is unit 11, past the trial's ten, so nothing starts and the error message shows.
        tap(activity, 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(TestHost.findText(root, app.getString(R.string.no_database_error)));

        // Row 9, unit 10, is the last one the trial allows.
        tap(activity, 9);
        assertEquals(10, shadowOf(activity).getNextStartedActivity().getIntExtra("unit_id", 0));
    }
}
