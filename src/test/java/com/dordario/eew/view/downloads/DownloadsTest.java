package com.dordario.eew.view.downloads;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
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
import com.dordario.eew.util.crypto.CipherUtil;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.liulishuo.okdownload.OkDownload;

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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private AppServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        // EventBus and okdownload keep their state per process, like the app's singletons.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(OkDownload.class, "singleton", null);
        app = RuntimeEnvironment.getApplication();
        // The host installs the manifest's providers, as Android does when the app starts:
        // okdownload's provider hands the library this Application.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends View> T cardView(DownloadsActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.downloads_recyclerview);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static boolean shows(DownloadsActivity activity, int position, int text) {
        return activity.getString(text).equals(DownloadsTest.<TextView>cardView(activity, position, R.id.card_status).getText().toString());
    }

    private static DownloadCard card(DownloadsActivity activity, int position) {
        DownloadsFragment fragment = (DownloadsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return ReflectionHelpers.<List<DownloadCard>>getField(fragment, "cards").get(position);
    }

    @Test
    public void booksShowAndADownloadOfAnUnlicensedBookIsRefused() {
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // The visit's update stores the server's host lists, the sounds and pictures hosts among them.
        assertTrue(TestHost.waitFor(() -> new AppPreferences(app).getStringList(2) != null, 10000));

        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.downloads_recyclerview)).getAdapter().getItemCount());
        assertEquals("Book 1 Files", DownloadsTest.<TextView>cardView(activity, 0, R.id.card_title).getText().toString());
        assertTrue(shows(activity, 0, R.string.card_first_download));

        cardView(activity, 0, R.id.card_download_sounds).performClick();
        assertTrue(TestHost.waitFor(() -> shows(activity, 0, R.string.no_database_error), 10000));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void theLicenceRefusalComesBeforeMissingStorageAndADownNetwork() {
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
        assertEquals(StorageUtils.appDir, PreferenceManager.getDefaultSharedPreferences(app).getString("z4qwxyM79U62FcQBbB8c", null));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("permission"));
        TestHost.press(activity.getSupportFragmentManager(), "Download-path", activity.getString(R.string.pr_settings));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        first.pause().stop().destroy();

        DownloadsActivity again = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("Download-path"));
        TestHost.press(again.getSupportFragmentManager(), "permission", again.getString(R.string.pr_ok));
        ShadowActivity.PermissionsRequest request = shadowOf(again).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        again.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestHost.waitFor(() -> TestHost.findText(again.getWindow().getDecorView(), again.getString(R.string.permission_request_failed)) != null, 5000));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        again.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestHost.waitFor(() -> TestHost.findText(again.getWindow().getDecorView(), again.getString(R.string.permission_request_success)) != null, 5000));

        DownloadsActivity granted = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertNull(granted.getSupportFragmentManager().findFragmentByTag("permission"));
    }

    /** Writes the given sound files of a book (numbers as DownloadManager counts them) into dir. */
    private static void soundFiles(File dir, int book, String content, int... numbers) throws Exception {
        dir.mkdirs();
        for (int i : numbers) {
            String name = i > 600 ? book + "_" + (i - 600) + ".ogg" : book + "_" + ((i - 1) / 20 + 1) + "_" + ((i - 1) % 20 + 1) + ".ogg";
            Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * What DownloadManager.startDownload does once the licence, storage and network checks have
     * passed (no book passes the licence check here).
     */
    private static void startBehindTheChecks(Context context, DownloadCard card, int state) {
        DownloadManager manager = DownloadManager.getInstance(null);
        card.setState(state);
        ReflectionHelpers.callInstanceMethod(manager, "loadStatusTexts", ClassParameter.from(Context.class, context));
        card.setDescription(context.getString(R.string.notify_downloading) + " " + card.getPosition() + " Sounds ...");
        Single.<Object>create(emitter -> ReflectionHelpers.callInstanceMethod(manager, "buildDownloadTask",
                ClassParameter.from(Context.class, context), ClassParameter.from(DownloadCard.class, card),
                ClassParameter.from(SingleEmitter.class, emitter)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ReflectionHelpers.<SingleObserver<Object>>getField(manager, "downloadObserver"));
        manager.setStatus(card.getPosition(), R.string.download_checking, true);
    }

    /**
     * Book 1 has all sounds on disk but 1-8, and the sounds and pictures hosts are A and B: 1-5 are
     * asked of A, then the hosts alternate and 6-8 are asked of B.
     */
    private File usableBookOnTwoHosts(File root, String hostA, String hostB) throws Exception {
        new AppPreferences(app).setConfigA(CipherUtil.encrypt("[\"" + hostA + "\",\"" + hostB + "\"]"));
        // The API server list back at its default: this visit's update sends nothing and keeps
        // the host list above (stored by an earlier visit's update).
        new AppPreferences(app).setConfigC(null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("z4qwxyM79U62FcQBbB8c", root + "/app").commit();
        File book = new File(root, "app/Sounds/book1");
        int[] present = new int[622];
        for (int i = 0; i < present.length; i++)
            present[i] = i + 9;
        soundFiles(book, 1, "on disk", present);
        return book;
    }

    @Test
    public void aUsableBookFetchesItsMissingFilesRetriesFailedOnesOnTheOtherHostAndReportsThem() throws Exception {
        File root = Files.createTempDirectory("eew-media").toFile();
        // Host A serves 1-5 and 8, host B only 6.
        soundFiles(new File(root, "a/files/app-4000/Sounds/book1"), 1, "from A", 1, 2, 3, 4, 5, 8);
        soundFiles(new File(root, "b/files/app-4000/Sounds/book1"), 1, "from B", 6);
        AppServer a = AppServer.start(0, new File(root, "a"), new File(root, "store"));
        AppServer b = AppServer.start(0, new File(root, "b"), new File(root, "store"));
        File book = usableBookOnTwoHosts(root, a.getUrl(), b.getUrl());
        try {
            ActivityController<DownloadsActivity> screen = Robolectric.buildActivity(DownloadsActivity.class).setup();
            DownloadsActivity activity = screen.get();
            startBehindTheChecks(app, card(activity, 0), 0);

            // 8 fails on B twice and then comes from A; 7 is on no host and fails four times.
            assertTrue(TestHost.waitFor(() -> shows(activity, 0, R.string.download_has_errors), 20000));
            assertEquals("from A", read(new File(book, "1_1_1.ogg")));
            assertEquals("from B", read(new File(book, "1_1_6.ogg")));
            assertEquals("from A", read(new File(book, "1_1_8.ogg")));
            assertEquals("on disk", read(new File(book, "1_1_9.ogg")));
            assertEquals("630/630", DownloadsTest.<TextView>cardView(activity, 0, R.id.card_remain_size).getText().toString());

            // The notification tells the end, and a tap on it opens the screen with that state.
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            screen.pause().stop().destroy();
            DownloadsActivity reopened = Robolectric.buildActivity(DownloadsActivity.class, tap).setup().get();
            assertTrue(TestHost.waitFor(() -> shows(reopened, 0, R.string.download_has_errors), 5000));
            assertEquals("629/630", DownloadsTest.<TextView>cardView(reopened, 0, R.id.card_remain_size).getText().toString());

            // A tap on the finished card puts it back to its label.
            cardView(reopened, 0, R.id.card_frame).performClick();
            assertTrue(TestHost.waitFor(() -> shows(reopened, 0, R.string.card_first_download), 5000));

            // With every file on disk a new start fetches nothing.
            soundFiles(book, 1, "on disk", 7);
            a.stop();
            startBehindTheChecks(app, card(reopened, 0), 0);
            assertTrue(TestHost.waitFor(() -> shows(reopened, 0, R.string.download_exist), 5000));
        } finally {
            a.stop();
            b.stop();
        }
    }

    /** A host that takes the connections and never answers; close() ends them. */
    private static ServerSocket hangingHost() throws Exception {
        ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            List<Socket> held = new ArrayList<>();
            try {
                while (true)
                    held.add(host.accept());
            } catch (Exception closed) {
                for (Socket socket : held) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // already gone
                    }
                }
            }
        }).start();
        return host;
    }

    /** Book 1 downloads from host A and a hanging host B; book 2 waits in the queue. */
    private DownloadsActivity downloadingAndQueued(ActivityController<DownloadsActivity> screen, File root, AppServer a, ServerSocket b) throws Exception {
        soundFiles(new File(root, "a/files/app-4000/Sounds/book1"), 1, "from A", 1, 2, 3, 4, 5);
        usableBookOnTwoHosts(root, a.getUrl(), "http://127.0.0.1:" + b.getLocalPort());
        DownloadsActivity activity = screen.setup().get();
        startBehindTheChecks(app, card(activity, 0), 0);
        assertTrue(TestHost.waitFor(() -> shows(activity, 0, R.string.download_downloading), 10000));
        startBehindTheChecks(app, card(activity, 1), 1);
        assertTrue(TestHost.waitFor(() -> shows(activity, 1, R.string.download_in_queue), 10000));
        return activity;
    }

    @Test
    public void aRunningDownloadPausesTheNextBookStartsAndResumingPassesTheLicenceCheckAgain() throws Exception {
        File root = Files.createTempDirectory("eew-media").toFile();
        AppServer a = AppServer.start(0, new File(root, "a"), new File(root, "store"));
        ServerSocket b = hangingHost();
        try {
            DownloadsActivity activity = downloadingAndQueued(Robolectric.buildActivity(DownloadsActivity.class), root, a, b);

            // Pausing book 1 starts the waiting book 2, which the licence check refuses.
            cardView(activity, 0, R.id.card_frame).performClick();
            assertTrue(TestHost.waitFor(() -> shows(activity, 0, R.string.download_paused), 10000));
            assertTrue(TestHost.waitFor(() -> shows(activity, 1, R.string.no_database_error), 10000));
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            assertEquals(R.string.download_paused, shadowOf(notification.contentIntent).getSavedIntent().getIntArrayExtra("download_status")[0]);

            // Resuming starts book 1 again through the checks.
            cardView(activity, 0, R.id.card_frame).performClick();
            assertTrue(TestHost.waitFor(() -> shows(activity, 0, R.string.no_database_error), 10000));
        } finally {
            a.stop();
            b.close();
        }
    }

    @Test
    public void theWaitingBookStartsWhenTheOneBeforeEndsWithTheScreenClosed() throws Exception {
        File root = Files.createTempDirectory("eew-media").toFile();
        AppServer a = AppServer.start(0, new File(root, "a"), new File(root, "store"));
        ServerSocket b = hangingHost();
        try {
            ActivityController<DownloadsActivity> screen = Robolectric.buildActivity(DownloadsActivity.class);
            downloadingAndQueued(screen, root, a, b);
            screen.pause().stop().destroy();

            // Host B goes away: book 1 ends with its files from B failed, then book 2 is started.
            b.close();
            int[] statuses = EventBus.getDefault().getStickyEvent(int[].class);
            assertTrue(TestHost.waitFor(() -> statuses[0] == R.string.download_has_errors, 20000));
            assertEquals(app.getString(R.string.no_database_error), app.getString(statuses[1]));
        } finally {
            a.stop();
            b.close();
        }
    }
}
