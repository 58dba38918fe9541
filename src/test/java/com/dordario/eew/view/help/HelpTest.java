/*
 * Tests the help screen: a FAQ fetched from the local server and cached in AppPreferences, its
 * expandable question rows and support mail button, a refetch when the stored minimum version
 * rises, and the help page opened through a custom tab's fallback or the in-app WebView. openFaq
 * builds the activity and waits for the data layout to become visible. layout idles the main
 * looper so the list can bind its rows, and tap sends a down and an up touch at a row's centre
 * before laying out again. One test stops the server early so that later screens can only read the
 * cache.
 */
package com.dordario.eew.view.help;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * These texts must match what the server sends, because the assertions find views by exact
     * text.
     */
    private static final String MESSAGE = "Frequently asked questions (placeholder text of the server stand-in)";
    private static final String QUESTION = "How do I study a unit?";
    private static final String ANSWER = "Open Start, choose a book and a unit, then go through its twenty words and the reading.";

    private Application app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the FAQ and waits until it shows its data. */
    private static HelpActivity openFaq() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        View data = activity.findViewById(R.id.data_layout);
        // The result of waitFor is ignored, so a FAQ that never loads shows up as a failed
        // assertion later, not here.
        TestHost.waitFor(() -> data.getVisibility() == View.VISIBLE, 10000);
        return activity;
    }

    private static void layout() {
        // Gives the main looper 100 ms so queued layout and row binding run before views are
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void tap(RecyclerView list, View row) {
        // getLeft and getTop are relative to the parent RecyclerView, so x and y are the row's
        // centre in the list's own coordinates, which is what the list's dispatchTouchEvent
        // expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 10 ms after the down at the same point, so the list sees a tap and
        // not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        layout();
    }

    @Test
    public void faqComesFromTheServerIsCachedAndShownAsExpandableGroups() {
        HelpActivity activity = openFaq();
        assertEquals(activity.getString(R.string.faq_title), activity.getSupportActionBar().getTitle());
        assertEquals(MESSAGE, ((TextView) activity.findViewById(R.id.faq_msg)).getText().toString());
        AppPreferences prefs = new AppPreferences(app);
        // After one load, the cache holds version 2, four entries under content list 2, and the
        // same message that is shown on screen.
        assertEquals(2, prefs.getLastVersion());
        assertEquals(4, prefs.getContentList(2).size());
        assertEquals(MESSAGE, prefs.getFaqMessage());

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        layout();
        View question = TestHost.findText(list, QUESTION);
        assertNotNull(question);
        // The answer row is absent until its question is tapped, which expands the group.
        assertNull(TestHost.findText(list, ANSWER));
        tap(list, list.findContainingItemView(question));
        assertNotNull(TestHost.findText(list, ANSWER));

        // The support button: a mail to support with the device details.
        activity.findViewById(R.id.faq_support_button).performClick();
        // The support button starts an intent that carries the mail in EXTRA_INTENT: a SENDTO to
        // the support address whose body includes the installation ID.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.dordario_support_mail_address), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Installation ID"));
    }

    @Test
    public void faqIsReadFromTheCacheUntilTheServerHasANewerOneAndFailureIsToldOf() {
        openFaq();
        // With the server stopped after a first load, the second openFaq can only succeed from the
        // cache, and no failure toast may appear.
        server.stop();
        // Up to date: the cached FAQ, without asking the server.
        HelpActivity cached = openFaq();
        assertEquals(MESSAGE, ((TextView) cached.findViewById(R.id.faq_msg)).getText().toString());
        layout();
        assertNotNull(TestHost.findText(cached.findViewById(R.id.recycler_view), QUESTION));
        assertNull(ShadowToast.getLatestToast());

        // The server's help version is newer (as its config stores it) and the server can't be reached.
        new AppPreferences(app).setMinVersion(3);
        // With the stored minimum version raised to 3 and the server down, the screen must go to
        // the server, fail, show the fail_to_load_help toast and keep its data layout GONE.
        HelpActivity failed = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(TestHost.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.fail_to_load_help), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, failed.findViewById(R.id.data_layout).getVisibility());
    }

    @Test
    public void helpPageOpensInACustomTabOrTheWebViewWhoseHistoryBackStepsThrough() {
        HelpActivity faq = openFaq();
        ((Toolbar) faq.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_help, 0);
        // No browser here offers custom tabs: the tab's fallback views the help address.
        Intent page = shadowOf(faq).getNextStartedActivity();
        // The fallback is a plain ACTION_VIEW whose data is the stored help URL.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String url = new AppPreferences(app).getHelpUrl();
        assertEquals(Uri.parse(url), page.getData());

        // The in-app help page (what the app opens when the custom tab fails).
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(app, HelpActivity.class).putExtra("type", 3)).setup().get();
        // Built with "type" 3, the activity uses tutorial_title as its title and loads the stored
        // help URL in its WebView.
        assertEquals(app.getString(R.string.tutorial_title), help.getSupportActionBar().getTitle());
        ShadowWebView web = shadowOf((WebView) help.findViewById(R.id.help_web_view));
        assertEquals(url, web.getLastLoadedUrl());
        // While the WebView can go back, back steps its history once and leaves the activity open;
        // once it cannot, back finishes the activity.
        web.setCanGoBack(true);
        help.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(help.isFinishing());
        web.setCanGoBack(false);
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }
}
