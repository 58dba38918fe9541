/*
 * Walks RateThisApp through its launch count, its install date and its opt-out flag, reading each
 * back with shouldShowRateDialog after onStart. The count and the install date sit in the
 * rate_prompt preferences. clearSharedPreferences empties them, so the test can restart the count
 * and move the install date back directly.
 */
package com.dordario.eew.util;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RateThisAppTest {

    @Test
    public void askedAfterTenLaunchesOrSevenDaysUntilTheUserOptsOut() {
        Application app = RuntimeEnvironment.getApplication();
        // Nine launches are not enough; the tenth turns the prompt on.
        for (int i = 0; i < 9; i++) RateThisApp.onStart(app);
        assertFalse(RateThisApp.shouldShowRateDialog());
        RateThisApp.onStart(app);
        assertTrue(RateThisApp.shouldShowRateDialog());

        // Clearing restarts the launch count, so from here only the install date can turn the
        // prompt on.
        RateThisApp.clearSharedPreferences(app);
        // The extra minute puts each date just past a whole number of days: six days and a minute
        // is still too early, seven days and a minute is enough.
        long day = 86400000L;
        app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 6 * day - 60000).commit();
        RateThisApp.onStart(app);
        assertFalse(RateThisApp.shouldShowRateDialog());
        app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 7 * day - 60000).commit();
        RateThisApp.onStart(app);
        assertTrue(RateThisApp.shouldShowRateDialog());

        // Opting out hides the prompt even though the install date still qualifies.
        RateThisApp.setOptOut(app, true);
        RateThisApp.onStart(app);
        assertFalse(RateThisApp.shouldShowRateDialog());
    }
}
