/*
 * Robolectric tests that drive the home screen through its buttons, its due-count badge, its long
 * presses and its exit paths. setUp holds back the app's background work so each test decides when
 * it runs, and tearDown resets RxJava's plugin hooks. Most tests store cards or preferences first,
 * then start the screen through HomeHost.launch. After each click, HomeHost.next gives the class
 * of the screen that was opened, or null when the click was refused with a message.
 */
package com.dordario.eew.view.main;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.view.about.AboutActivity;
import com.dordario.eew.view.books.BooksActivity;
import com.dordario.eew.view.downloads.DownloadsActivity;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.dordario.eew.view.todayCards.TodayCardsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Application app;

    @Before
    public void setUp() {
        // Must run before the activity is built, so the work started in onCreate waits until a
        // test settles it.
        HomeHost.holdBackgroundWork();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // RxJavaPlugins.reset puts the default schedulers and hooks back, so the next test class
        // does not inherit the held-back work.
        RxJavaPlugins.reset();
    }

    /**
     * Reads the badge as the second child of the Today button's parent, giving null while it is
     * hidden so a test can tell "no badge" from "0".
     */
    private static String badge(MainActivity home) {
        TextView badge = (TextView) ((ViewGroup) home.findViewById(R.id.main_today).getParent()).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    @Test
    public void homeShowsTheDueCountAndItsButtonsOpenTheirScreens() throws Exception {
        // One due card, so the badge after launch reads "1".
        BookDatabase.getInstance(app).saveCard(new LearningData(1, 1));
        MainActivity home = HomeHost.launch();
        // Book 1's sound file must be present for its due card to count as reviewable; the
        // long-press test covers the book without sounds.
        assertTrue(new File(StorageUtils.getSoundsDir(app) + "book1", "1_5.ogg").exists());
        assertEquals("1", badge(home));

        // Buttons and screens are parallel arrays: the click on buttons[i] must open screens[i],
        // checked one by one in that order.
        int[] buttons = {R.id.main_today, R.id.main_setting, R.id.main_download, R.id.main_about};
        Class<?>[] screens = {TodayCardsActivity.class, PreferencesActivity.class, DownloadsActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], HomeHost.next(home));
        }
    }

    @Test
    public void buttonsWaitForTheDatabaseAndTodayWithoutDueCardsSaysSo() throws Exception {
        // Built directly and not settled, so the database work has not finished yet and every
        // button that needs it answers with loading_db instead.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = screen.get();
        home.findViewById(R.id.main_start).performClick();
        assertTrue(TestHost.shows(home, R.string.loading_db));
        home.findViewById(R.id.main_download).performClick();
        assertTrue(TestHost.shows(home, R.string.loading_db));
        assertNull(HomeHost.next(home));

        // Lets the held work run; with no cards saved, the badge then reads "0" and Today refuses
        // with no_card_today.
        HomeHost.settle();
        assertEquals("0", badge(home));
        home.findViewById(R.id.main_today).performClick();
        assertTrue(TestHost.shows(home, R.string.no_card_today));
        assertNull(HomeHost.next(home));

        // a card done elsewhere counts when the screen comes back
        BookDatabase.getInstance(app).saveCard(new LearningData(2, 1));
        home.findViewById(R.id.main_start).performClick();
        assertEquals(BooksActivity.class, HomeHost.next(home));
        // A full pause–stop–start–resume cycle stands for coming back from another screen; the
        // badge moving from "0" to "1" shows that the count is read again on that path.
        screen.pause().stop().start().resume();
        assertEquals("1", badge(home));
    }

    @Test
    public void aBrokenDatabaseShowsTheInstallError() throws Exception {
        // an installed content database that lost its tables
        File broken = app.getDatabasePath("thPL29G");
        broken.getParentFile().mkdirs();
        // Opening and closing with SQLiteDatabase creates an empty file with no tables under the
        // same name StartTest finds after a real install.
        SQLiteDatabase.openOrCreateDatabase(broken, null).close();
        new AppPreferences(app).getDefaultPrefs().edit().putInt("sdIdEJPEJ2wUJz", 712).commit();

        MainActivity home = HomeHost.launch();
        assertTrue(TestHost.shows(home, R.string.install_database_error));
        // Both Start and Download must keep showing the install error and open nothing.
        for (int button : new int[]{R.id.main_start, R.id.main_download}) {
            home.findViewById(button).performClick();
            assertTrue(TestHost.shows(home, R.string.install_database_error));
            assertNull(HomeHost.next(home));
        }
    }

    @Test
    public void longPressChoosesTheDefaultBookOnlyAmongUsableBooks() throws Exception {
        BookDatabase.getInstance(app).saveCard(new LearningData(1, 1));
        BookDatabase.getInstance(app).saveCard(new LearningData(1, 2));
        AppPreferences prefs = new AppPreferences(app);
        // Today counted only book 2's cards; Start's default was book 1, whose licence is not held
        prefs.getDefaultPrefs().edit().putInt("ottO2RMA23QY2Es", 2).putInt("PKKIdE1QJczGE9T", 1).commit();
        MainActivity home = HomeHost.launch();
        assertEquals("1", badge(home));
        home.findViewById(R.id.main_start).performClick();
        assertTrue(TestHost.shows(home, R.string.no_database_error));
        assertNull(HomeHost.next(home));

        assertTrue(home.findViewById(R.id.main_start).performLongClick());
        // List position 3 is refused with no_book_error, and the stored start book stays 1.
        HomeHost.pick(home, "list", 3);
        assertTrue(TestHost.shows(home, R.string.no_book_error));
        assertEquals(1, prefs.getStartBook());
        assertTrue(home.findViewById(R.id.main_start).performLongClick());
        // Position 0 stores 0, which lets Start open the shelf again.
        HomeHost.pick(home, "list", 0);
        assertEquals(0, prefs.getStartBook());
        home.findViewById(R.id.main_start).performClick();
        assertEquals(BooksActivity.class, HomeHost.next(home));

        assertTrue(home.findViewById(R.id.main_today).performLongClick());
        // Switching Today to 0 counts the cards of every book, so the badge goes from "1" to "2".
        HomeHost.pick(home, "list", 0);
        assertEquals(0, prefs.getTodayBook());
        assertEquals("2", badge(home));
        // book 2's sounds are not on the device, so its due card can't be reviewed
        home.findViewById(R.id.main_today).performClick();
        assertTrue(TestHost.shows(home, R.string.no_db_for_today));
        assertNull(HomeHost.next(home));
    }

    @Test
    public void backTwiceOrTheExitDialogsYesLeaves() {
        MainActivity home = HomeHost.launch();
        // The first back only shows the exit toast, and the activity must not be finishing until
        // the second back.
        home.onBackPressed();
        assertEquals(home.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = HomeHost.launch();
        // mainExit takes a View; the test passes null. "No" closes the dialog and keeps the
        // screen, while "Yes" on a fresh dialog finishes it.
        home.mainExit(null);
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.dialog_btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        home.mainExit(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_yes).performClick();
        assertTrue(home.isFinishing());
    }
}
