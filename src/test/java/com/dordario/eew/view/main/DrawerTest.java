/*
 * Checks the navigation drawer that the app's screens share. It covers which screen each item
 * starts, the today-cards badge and its messages, closing on the current item or on back, and an
 * account header that follows the stored account. Each test holds background work through
 * HomeHost, and tearDown restores RxJava's schedulers. tap selects an item through the private
 * "drawer" field with its click handling fired, idles the main looper, and returns the next
 * started intent, or null when the item starts nothing.
 */
package com.dordario.eew.view.main;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.view.about.AboutActivity;
import com.dordario.eew.view.billing.BillingActivity;
import com.dordario.eew.view.books.BooksActivity;
import com.dordario.eew.view.downloads.DownloadsActivity;
import com.dordario.eew.view.help.HelpActivity;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.dordario.eew.view.todayCards.TodayCardsActivity;
import com.dordario.eew.view.units.UnitsActivity;
import com.dordario.eew.view.user.LoginActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Application app;

    @Before
    public void setUp() {
        // Must run before any activity is built, so the io scheduler handler is already in place
        // when the screen starts its work.
        HomeHost.holdBackgroundWork();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static Intent tap(android.app.Activity screen, int item) {
        Drawer drawer = ReflectionHelpers.getField(screen, "drawer");
        // Passing true fires the item's click handling as a finger would; with false only the
        // selection would change.
        drawer.setSelection(item, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each tap sees only what that
        // tap started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // One learning card is saved before launch, so the today badge reads "1" and the today
        // item starts TodayCardsActivity.
        BookDatabase.getInstance(app).saveCard(new LearningData(1, 1));
        MainActivity home = HomeHost.launch();
        Drawer drawer = ReflectionHelpers.getField(home, "drawer");
        drawer.openDrawer();
        HomeHost.frames(home);
        // With no stored account, the header shows the login button.
        assertTrue(home.findViewById(R.id.login_button).isShown());
        assertEquals("1", ((PrimaryDrawerItem) drawer.getDrawerItem(R.id.drawer_today)).getBadge().getText());

        // items and screens are parallel arrays: item i must start screens[i].
        int[] items = {R.id.drawer_account, R.id.drawer_books, R.id.drawer_today, R.id.drawer_downloads,
                R.id.drawer_settings, R.id.drawer_about};
        Class<?>[] screens = {LoginActivity.class, BooksActivity.class, TodayCardsActivity.class,
                DownloadsActivity.class, PreferencesActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++)
            assertEquals(screens[i].getName(), tap(home, items[i]).getComponent().getClassName());

        assertEquals(HelpActivity.class.getName(), tap(home, R.id.drawer_faq).getComponent().getClassName());
        // The help item puts the stored help URL directly into the intent's data.
        assertEquals(new AppPreferences(app).getHelpUrl(), tap(home, R.id.drawer_help).getDataString());
        Intent mail = tap(home, R.id.drawer_support).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.dordario_support_mail_address), mail.getData().getSchemeSpecificPart());

        // Purchase needs an account first
        assertEquals(LoginActivity.class.getName(), tap(home, R.id.drawer_purchase).getComponent().getClassName());
        // Without an account, the purchase tap both sends the user to LoginActivity and shows the
        // login_first toast.
        assertEquals(app.getString(R.string.login_first), TestHost.toast());
    }

    @Test
    public void theCurrentScreensItemAndBackOnlyCloseTheDrawer() {
        MainActivity home = HomeHost.launch();
        Drawer drawer = ReflectionHelpers.getField(home, "drawer");
        drawer.openDrawer();
        HomeHost.frames(home);
        assertTrue(drawer.isDrawerOpen());
        // Selecting home while already on the home screen starts nothing and only closes the
        // drawer; frames lets the closing animation finish before the check.
        assertNull(tap(home, R.id.drawer_home));
        HomeHost.frames(home);
        assertFalse(drawer.isDrawerOpen());

        drawer.openDrawer();
        HomeHost.frames(home);
        // Back with the drawer open only closes it: the activity keeps running and no toast is
        // shown.
        home.onBackPressed();
        HomeHost.frames(home);
        assertFalse(drawer.isDrawerOpen());
        assertFalse(home.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // no card due, then one of book 2, whose sounds are not on the device
        assertNull(tap(home, R.id.drawer_today));
        assertEquals(app.getString(R.string.no_card_today), ShadowToast.getTextOfLatestToast());
        // With no card due, today shows no_card_today. After a card of book 2 is saved, it shows
        // no_db_for_today instead, still starts no screen, and the badge counts the new card.
        BookDatabase.getInstance(app).saveCard(new LearningData(1, 2));
        assertNull(tap(home, R.id.drawer_today));
        assertEquals(app.getString(R.string.no_db_for_today), ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((PrimaryDrawerItem) drawer.getDrawerItem(R.id.drawer_today)).getBadge().getText());
    }

    @Test
    public void theHeaderFollowsTheStoredAccountAndPurchaseOpensWithOne() {
        // A default User is written to JSON and read back, then given a name and email and saved
        // under the installation ID, so the screen finds a stored account.
        User user = User.fromJson(new User().toJson());
        user.setName("Reader");
        user.setEmail("reader@mail.test");
        new AppPreferences(app).saveAccount(InstallationId.getInstallationId(app), user);
        // another screen with the drawer, with a default book for Books
        new AppPreferences(app).getDefaultPrefs().edit().putInt("PKKIdE1QJczGE9T", 2).commit();
        // The database is upgraded and opened before UnitsActivity is set up.
        DatabaseHelper.getInstance(app).upgradeDatabase(app);
        DatabaseManager.getInstance(app).openDatabase();
        ActivityController<UnitsActivity> units = Robolectric.buildActivity(UnitsActivity.class).setup();
        UnitsActivity screen = units.get();
        Drawer drawer = ReflectionHelpers.getField(screen, "drawer");
        drawer.openDrawer();
        HomeHost.frames(screen);
        // With an account saved, the login button is hidden and the header shows the stored name
        // and email.
        assertFalse(screen.findViewById(R.id.login_button).isShown());
        assertTrue(screen.findViewById(R.id.material_drawer_account_header_current).isShown());
        TextView name = screen.findViewById(R.id.material_drawer_account_header_name);
        TextView email = screen.findViewById(R.id.material_drawer_account_header_email);
        assertTrue(name.isShown() && email.isShown());
        assertEquals("Reader", name.getText().toString());
        assertEquals("reader@mail.test", email.getText().toString());

        // With an account, purchase opens BillingActivity. From this screen the home item starts
        // MainActivity, and books carries the value 2 stored above as "book_num".
        assertEquals(BillingActivity.class.getName(), tap(screen, R.id.drawer_purchase).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tap(screen, R.id.drawer_home).getComponent().getClassName());
        assertEquals(2, tap(screen, R.id.drawer_books).getIntExtra("book_num", 0));

        // signed out on another screen: the header offers the sign-in when this one comes back
        new AppPreferences(app).signOut(app, false);
        // The account is read again only through this pause, stop, start and resume cycle;
        // afterwards the login button is back and starts LoginActivity.
        units.pause().stop().start().resume();
        assertTrue(screen.findViewById(R.id.login_button).isShown());
        screen.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
