/*
 * Checks the book shelf: the six covers and their progress wheels, what tapping a cover offers
 * with and without a licence, the route to login or purchase, and the update prompt. launch builds
 * the activity and drains the main looper, so fragments and dialogs posted during start-up exist.
 * tapCover pages to a book numbered from 1 and clicks the cover of the matching BooksFragment.
 * confirm presses a dialog's positive button, and like tapCover it idles the looper again so the
 * effects can be read. nextStarted reads the started activity's class name, or null when nothing
 * was started.
 */
package com.dordario.eew.view.books;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.view.billing.BillingActivity;
import com.dordario.eew.view.main.MainActivity;
import com.dordario.eew.view.units.UnitsActivity;
import com.dordario.eew.view.user.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    private BooksActivity launch() {
        BooksActivity activity = Robolectric.buildActivity(BooksActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static int wheel(BooksActivity activity) {
        // Reads the progress wheel's private progress field by reflection.
        return ReflectionHelpers.getField(activity.findViewById(R.id.book_progress), "progress");
    }

    private static void tapCover(BooksActivity activity, int book) {
        ViewPager pager = activity.findViewById(R.id.books_pager);
        // Pager positions start at 0 while book numbers start at 1; without a smooth scroll the
        // page changes at once.
        pager.setCurrentItem(book - 1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The ViewPager also keeps neighbouring pages' fragments, so only the fragment whose index
        // argument equals the book is clicked.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BooksFragment && f.getArguments().getInt("index") == book)
                f.getView().findViewById(R.id.book_pic).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The positive button of the dialog shown under the tag. */
    static void confirm(android.support.v4.app.FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, dialog);
        // getPositiveButton is called by reflection on whatever dialog fragment sits under the
        // tag.
        Button positive = ReflectionHelpers.callInstanceMethod(dialog, "getPositiveButton");
        positive.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String nextStarted(BooksActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when no activity was started, which the Cancel case checks for.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void shelfShowsTheSixCoversWithEachBooksProgress() {
        BookDatabase cards = BookDatabase.getInstance(app);
        // Card stats are saved with 1 for 25 words of book 1 and 7 words of book 2, and with 0 for
        // word 30 of book 2; the wheel then reads 15 for book 1 and 4 for book 2.
        for (int w = 1; w <= 25; w++) cards.saveCardStats(w, 1, 1);
        for (int w = 1; w <= 7; w++) cards.saveCardStats(w, 2, 1);
        cards.saveCardStats(30, 2, 0);

        BooksActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.books_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(15, wheel(activity));
        // Paging to the second book updates the wheel without idling the looper.
        pager.setCurrentItem(1, false);
        assertEquals(4, wheel(activity));
    }

    @Test
    public void bookOneWithoutLicenceOffersTheTrialWhichOpensItsUnits() {
        BooksActivity activity = launch();
        tapCover(activity, 1);
        // Book 1 without a licence offers a trial; accepting it opens the units screen with
        // book_num 1.
        confirm(activity, "trial");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("book_num", 0));
    }

    @Test
    public void otherBooksAskForThePurchaseWhichNeedsAnAccountFirst() {
        BooksActivity activity = launch();
        tapCover(activity, 3);
        // Accepting the purchase without an account shows login_first and opens the login screen.
        confirm(activity, "should_purchase");
        assertEquals(app.getString(R.string.login_first), TestHost.toast());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        // the buttons' words say what they do
        tapCover(activity, 3);
        TestHost.press(activity.getSupportFragmentManager(), "should_purchase", "Cancel");
        // Cancel starts nothing, and Restore purchase, like accepting, leads to login while signed
        // out.
        assertNull(nextStarted(activity));
        tapCover(activity, 3);
        TestHost.press(activity.getSupportFragmentManager(), "should_purchase", "Restore purchase");
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));

        // A user round-tripped through JSON and given an id and email is saved, so the account
        // counts as signed in when buy_all_button is pressed.
        User user = User.fromJson(new User().toJson());
        user.setUid("u1");
        user.setEmail("reader@mail.test");
        new AppPreferences(app).saveAccount("device", user);
        activity.findViewById(R.id.buy_all_button).performClick();
        assertEquals(BillingActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void updatePromptSendsToTheMarketAndLeaves() {
        // Update state 1 makes the launch show the new_update dialog.
        new AppPreferences(app).setAppUpdateState(1);
        BooksActivity activity = launch();
        confirm(activity, "new_update");
        // Newest first: the exit to the home screen after the market page.
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(app.getString(R.string.market_link), market.getDataString());
        // Accepting the update also finishes the shelf screen.
        assertTrue(activity.isFinishing());
    }
}
