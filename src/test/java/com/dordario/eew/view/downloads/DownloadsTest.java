/*
 * Drives the downloads screen under Robolectric against a local app server that is started for
 * each test. It checks the book cards, the refusal to download for a book without a licence, what
 * a notification tap does, and the folder and permission dialogs on first and later visits. setUp
 * resets the app and clears EventBus's default instance, so state held per process cannot carry
 * over from one test to the next; tearDown stops the server. The private helpers reach a card's
 * views through the RecyclerView's view holder at an adapter position, so the card must already be
 * laid out when they are called.
 */
package com.dordario.eew.view.downloads;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.view.settings.PreferencesActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Started fresh in every setUp and stopped in tearDown; the update and download steps in these
     * tests get their answers from it.
     */
    private AppServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        // EventBus keeps its state per process, like the app's singletons.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so for
     * such a position this helper throws a NullPointerException instead of returning null.
     */
    private static <T extends View> T cardView(DownloadsActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.downloads_recyclerview);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * The card's text is turned into a String before comparing, because getText returns a
     * CharSequence that need not equal a String with the same characters. A mismatch gives false
     * rather than an exception, so the helper can be used as a polled condition.
     */
    private static boolean shows(DownloadsActivity activity, int position, int text) {
        return activity.getString(text).equals(DownloadsTest.<TextView>cardView(activity, position, R.id.card_status).getText().toString());
    }

    /**
     * Reads the fragment's private "cards" list by reflection; the cast fails if the fragment
     * under R.id.fragment is not a DownloadsFragment, and get throws for a position past the
     * list's end.
     */
    private static DownloadCard card(DownloadsActivity activity, int position) {
        DownloadsFragment fragment = (DownloadsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return ReflectionHelpers.<List<DownloadCard>>getField(fragment, "cards").get(position);
    }

    @Test
    public void booksShowAndADownloadOfAnUnlicensedBookIsRefused() {
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // The visit's update stores the server's host lists, the sounds and pictures hosts among them.
        assertTrue(TestHost.waitFor(() -> new AppPreferences(app).getStringList(2) != null, 10000));

        // Once the update is stored, six cards are expected; card 0 is titled "Book 1 Files" and
        // shows the first-download status before anything is tapped.
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.downloads_recyclerview)).getAdapter().getItemCount());
        assertEquals("Book 1 Files", DownloadsTest.<TextView>cardView(activity, 0, R.id.card_title).getText().toString());
        assertTrue(shows(activity, 0, R.string.card_first_download));

        // After the tap on card 0's sounds button, the card must reach the no-database error
        // within 10000 ms. An empty notification list then shows that no download notification was
        // posted for the refused book.
        cardView(activity, 0, R.id.card_download_sounds).performClick();
        assertTrue(TestHost.waitFor(() -> shows(activity, 0, R.string.no_database_error), 10000));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aTappedNotificationShowsEveryBooksStatusInTheOpenScreen() {
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        // Notifications for books 1 and 2 are created straight through the notifier singleton,
        // each with its own status, without any download running.
        DownloadNotifier notifier = DownloadNotifier.getInstance(app);
        notifier.create(1, "Book 1 Files");
        notifier.create(2, "Book 2 Files");
        notifier.setStatus(1, R.string.download_paused);
        notifier.setStatus(2, R.string.download_failed);
        // both books' notifications hand on the same intent, tapped while the screen is open
        Notification first = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Passing book 1's saved content intent to newIntent reproduces a tap while the screen is
        // open. After the main looper is idled, both card 0 and card 1 must show the statuses set
        // above, so the one intent refreshes every book, not only book 1.
        controller.newIntent(shadowOf(first.contentIntent).getSavedIntent());
        shadowOf(controller.get().getMainLooper()).idle();
        assertTrue(shows(controller.get(), 0, R.string.download_paused));
        assertTrue(shows(controller.get(), 1, R.string.download_failed));
    }

    @Test
    public void theLicenceRefusalComesBeforeMissingStorageAndADownNetwork() {
        // Even with external storage removed and no active network, the tap on card 1's pictures
        // button must end in the no-database error, which puts the licence check ahead of the
        // storage and network checks. Card 0 keeps its first-download text, so only the tapped
        // card changes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();

        cardView(activity, 1, R.id.card_download_images).performClick();
        assertTrue(TestHost.waitFor(() -> shows(activity, 1, R.string.no_database_error), 10000));
        assertTrue(shows(activity, 0, R.string.card_first_download));
    }

    @Test
    public void theFirstVisitAsksForTheFolderLaterVisitsForThePermission() {
        ActivityController<DownloadsActivity> first = Robolectric.buildActivity(DownloadsActivity.class).setup();
        DownloadsActivity activity = first.get();
        // After the first setup, the default preferences hold StorageUtils.appDir under this key
        // and no permission dialog exists; the "Download-path" dialog is shown instead, and its
        // settings button starts PreferencesActivity.
        assertEquals(StorageUtils.appDir, PreferenceManager.getDefaultSharedPreferences(app).getString("z4qwxyM79U62FcQBbB8c", null));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("permission"));
        TestHost.press(activity.getSupportFragmentManager(), "Download-path", activity.getString(R.string.pr_settings));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first activity is taken all the way to destroy before a second one is built, so the
        // second start counts as a later visit.
        first.pause().stop().destroy();

        // On the later visit there is no folder dialog. OK on the permission dialog requests the
        // permission with code 101, and the test sends that same code and permission list back
        // into onRequestPermissionsResult.
        DownloadsActivity again = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("Download-path"));
        TestHost.press(again.getSupportFragmentManager(), "permission", again.getString(R.string.pr_ok));
        ShadowActivity.PermissionsRequest request = shadowOf(again).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        // A denied result must put the failure message in the window. The permission is then
        // granted on the shadow application before the granted result is delivered, so the success
        // message can appear.
        again.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestHost.waitFor(() -> TestHost.findText(again.getWindow().getDecorView(), again.getString(R.string.permission_request_failed)) != null, 5000));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        again.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestHost.waitFor(() -> TestHost.findText(again.getWindow().getDecorView(), again.getString(R.string.permission_request_success)) != null, 5000));

        // A third start with the permission already granted must show no permission dialog.
        DownloadsActivity granted = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertNull(granted.getSupportFragmentManager().findFragmentByTag("permission"));
    }
}
