/*
 * Follows the home screen's first starts with background work held by HomeHost: the welcome
 * dialog, the storage permission dialog and request, the intro showcase, and the change log with a
 * progress backup after an upgrade. Dialogs are found by fragment tag after the main looper is
 * idled. tapShowcase draws the TapTargetView once and then sends an up event at the toolbar's
 * centre, converted into the showcase's own coordinates. Every start goes through HomeHost.launch,
 * so the held start-up work has run before anything is checked.
 */
package com.dordario.eew.view.main;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.StorageUtils;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private Application app;
    private AppPreferences settings;

    @Before
    public void setUp() {
        HomeHost.holdBackgroundWork();
        app = RuntimeEnvironment.getApplication();
        settings = new AppPreferences(app);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static boolean showing(FragmentManager fm, String tag) {
        // Idling first lets pending fragment transactions commit, so a dialog shown by a button
        // pressed just before is found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        // A dialog counts as showing only when the fragment exists, has created its Dialog, and
        // that Dialog is on screen.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private static String title(FragmentManager fm, String tag) {
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        // The title is the TextView that TestHost.find returns for the dialog's window.
        return TestHost.find(dialog.getDialog().getWindow().getDecorView(), android.widget.TextView.class, null).getText().toString();
    }

    /** Taps the showcase's target (the toolbar) the way a finger does. */
    private static void tapShowcase(MainActivity home) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TapTargetView showcase = TestHost.find(home.getWindow().getDecorView(), TapTargetView.class, null);
        assertNotNull(showcase);
        // The showcase is drawn once onto an off-screen bitmap before the touch, as a real frame
        // would draw it.
        showcase.draw(new Canvas(Bitmap.createBitmap(showcase.getWidth(), showcase.getHeight(), Bitmap.Config.ARGB_8888)));
        View toolbar = home.findViewById(R.id.toolbar);
        // at and own are window positions, and their difference moves the toolbar's centre into
        // the showcase's coordinates. For example, a 1080x168 toolbar at (0,24) and a showcase at
        // (0,0) give a touch at (540,108).
        int[] at = new int[2], own = new int[2];
        toolbar.getLocationInWindow(at);
        showcase.getLocationInWindow(own);
        long now = SystemClock.uptimeMillis();
        showcase.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                at[0] - own[0] + toolbar.getWidth() / 2f, at[1] - own[1] + toolbar.getHeight() / 2f, 0));
        HomeHost.frames(home);
    }

    @Test
    public void freshInstallWelcomesAsksForStorageAndShowsTheIntro() {
        MainActivity home = HomeHost.launch();
        FragmentManager fm = home.getSupportFragmentManager();
        // On a fresh install the order is welcome, then, after close, the permission dialog; OK
        // there requests only WRITE_EXTERNAL_STORAGE, with code 101.
        assertTrue(showing(fm, "welcome"));
        TestHost.press(fm, "welcome", app.getString(R.string.pr_close));
        assertTrue(showing(fm, "permission"));
        TestHost.press(fm, "permission", app.getString(R.string.pr_ok));

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // After a denial the failure message shows and the flow goes on to the intro; tapping its
        // target marks the intro seen and opens the drawer.
        home.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestHost.shows(home, R.string.permission_request_failed));

        tapShowcase(home);
        assertTrue(settings.isIntroSeen());
        assertTrue(ReflectionHelpers.<Drawer>getField(home, "drawer").isDrawerOpen());

        // the next start neither welcomes nor shows the change log, but asks for storage again
        home = HomeHost.launch();
        fm = home.getSupportFragmentManager();
        assertNull(fm.findFragmentByTag("welcome"));
        assertNull(fm.findFragmentByTag("change_log"));
        // Because the permission was denied, it is asked for again even though welcome and intro
        // are done.
        assertTrue(showing(fm, "permission"));
    }

    @Test
    public void welcomesHelpOpensTheHelpPagesAndAGrantedStorageGoesStraightToTheIntro() {
        // With storage granted before launch, no permission dialog follows the welcome, and
        // welcome's help button opens the stored help URL.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = HomeHost.launch();
        FragmentManager fm = home.getSupportFragmentManager();
        TestHost.press(fm, "welcome", app.getString(R.string.pr_help));
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(settings.getHelpUrl(), help.getDataString());
        assertNull(fm.findFragmentByTag("permission"));
        tapShowcase(home);
        assertTrue(settings.isIntroSeen());
    }

    @Test
    public void aNewVersionShowsWhatIsNewThenTheFullLogAndBacksUpTheProgress() {
        // The flag under this key and a last change log version of 700 are stored before launch.
        // The start then shows the what's-new log and writes exactly one backup whose name ends in
        // Update-7.0.2.
        settings.getDefaultPrefs().edit().putBoolean("9f1AVczcQBM79dIpZj", true)
                .putInt("changelog_last_version", 700).commit();
        MainActivity home = HomeHost.launch();
        FragmentManager fm = home.getSupportFragmentManager();
        assertEquals(app.getString(R.string.whats_new), title(fm, "change_log"));
        File[] backups = new File(StorageUtils.loadBackupDirectory(app)).listFiles((dir, name) -> name.endsWith("Update-7.0.2"));
        assertEquals(1, backups.length);

        // Showing the full log changes the title but leaves the stored version at 700; only
        // closing the dialog stores 712, after which the permission dialog follows.
        TestHost.press(fm, "change_log", app.getString(R.string.changelog_show_full));
        assertEquals(app.getString(R.string.changelog_full_title), title(fm, "change_log"));
        assertEquals(700, settings.readInt("changelog_last_version", 0));
        TestHost.press(fm, "change_log", app.getString(R.string.pr_close));
        assertEquals(712, settings.readInt("changelog_last_version", 0));
        assertTrue(showing(fm, "permission"));
    }
}
