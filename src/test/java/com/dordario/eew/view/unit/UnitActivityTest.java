/*
 * Checks the unit screen for book 1, unit 2 from end to end under Robolectric. It covers the word
 * list and pager, the word card in its answer and question modes, and rating. It also covers the
 * status, edit, report and share menu items, and sending a selection to a translator. The static
 * helpers open the screen, click rows and menu items, and find the card and dialog views;
 * ReadingTest uses them too. open and menu idle the paused main looper after acting, so the next
 * line reads updated views. setUp resets the app and installs the test content before every test.
 */
package com.dordario.eew.view.unit;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.view.settings.AlarmSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import stubs.server.AppServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        TestHost.installContent(app);
    }

    /** Unit 2 of book 1; with a word (0-based) opened as search and statistics open it. */
    static UnitActivity open(Application app, int word) {
        Intent intent = new Intent(app, UnitActivity.class).putExtra("book_num", 1).putExtra("unit_id", 2);
        // A negative word passes no word or search extra, which is how ReadingTest opens the unit.
        if (word >= 0) intent.putExtra("word_id", word).putExtra("search", true);
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class, intent).setup().get();
        // Runs the work the screen posted while starting, before the caller reads its views.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static void pick(UnitActivity activity, int word) {
        // Word is the 0-based row of the list; row 4 is word025 in unit 2.
        TestHost.clickRow(activity.findViewById(R.id.word_list), word);
    }

    static View card(UnitActivity activity) {
        // The card is whatever fragment sits in the word container, so it is looked up again after
        // each pick.
        return activity.getSupportFragmentManager().findFragmentById(R.id.unit_word_container).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shows(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void menu(UnitActivity activity, int id) {
        // Clicks the item on the activity's options menu, then idles so any dialog it opens is
        // attached before the caller looks.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    private static View dialog(UnitActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has the tag or it holds no dialog, which lets tests assert that a
        // dialog was refused.
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void unitShowsItsWordsAndThePickedWord() {
        UnitActivity activity = open(app, -1);
        ListView list = activity.findViewById(R.id.word_list);
        // Unit 2 holds 20 words starting at word021, so row i shows word 21 + i; row 4 gives
        // word025.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("word021", list.getAdapter().getItem(0));
        // The unit pager has two pages; ReadingTest finds the reading at position 1.
        assertEquals(2, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.unit_pager)).getAdapter().getCount());

        pick(activity, 4);
        assertEquals("word025", text(card(activity), R.id.word_word));
    }

    /** With three pages, one that leaves the screen still counts and comes back. */
    @Test
    public void pagerKeepsItsPagesWhenOneLeavesTheScreen() {
        UnitActivity activity = open(app, -1);
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.unit_pager);
        // A fresh adapter with reading pages for units 1 to 3 replaces the pager's own.
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(activity.getSupportFragmentManager());
        for (int i = 0; i < 3; i++) adapter.addFragment(ReadingFragment.newInstance(1, i + 1), "" + i, i);
        pager.setAdapter(adapter);
        // Moving to page 2 takes page 0 beyond the pager's default of one page kept on each side,
        // so its view is torn down; going back to 0 must still find three pages.
        pager.setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        pager.setCurrentItem(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, adapter.getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void wordFromSearchShowsWithItsAnswer() {
        View card = card(open(app, 4));
        assertEquals("word025", text(card, R.id.word_word));
        // The type comes with a leading space and parentheses, the pronunciation inside brackets.
        assertEquals(" (v.)", text(card, R.id.word_type));
        assertEquals("[wurd 25]", text(card, R.id.word_pronounce));
        assertEquals("Placeholder definition of word025.", text(card, R.id.word_def));
        assertEquals("A placeholder example with word025.", text(card, R.id.word_exam));
        assertTrue(text(card, R.id.word_mean).contains("25"));
        assertTrue(text(card, R.id.word_Persian_example).contains("25"));
        // Opened from search, the answer is already shown: the reveal button is hidden and all
        // bars are visible, and the extra list holds one item for this word.
        assertFalse(shows(card, R.id.show_ans));
        assertTrue(shows(card, R.id.word_def_bar) && shows(card, R.id.word_exam_bar) && shows(card, R.id.word_extra_bar));
        assertEquals(1, ((android.support.v7.widget.RecyclerView) card.findViewById(R.id.word_extra_recycler)).getAdapter().getItemCount());
    }

    /** Question mode 2 asks with the meaning: the list hides the words, the card shows the cue. */
    @Test
    public void questionModeShowsOnlyTheCueUntilTheAnswer() {
        new AppPreferences(app).setMode(2);
        UnitActivity activity = open(app, -1);
        ListView list = activity.findViewById(R.id.word_list);
        // In this mode the list shows the word's number instead of the word, here Word 1 for the
        // first row.
        assertEquals("Word 1", list.getAdapter().getItem(0));

        pick(activity, 0);
        View card = card(activity);
        assertTrue(shows(card, R.id.word_mean) && shows(card, R.id.show_ans));
        assertFalse(shows(card, R.id.word_bar) || shows(card, R.id.word_def_bar) || shows(card, R.id.word_eval_btns_bar));
        card.findViewById(R.id.show_ans).performClick();
        assertTrue(shows(card, R.id.word_bar) && shows(card, R.id.word_def_bar) && shows(card, R.id.word_eval_btns_bar));
        assertFalse(shows(card, R.id.show_ans));
    }

    /** Mode 1 asks with the definition, the word masked; display settings hide their parts. */
    @Test
    public void maskedCueAndDisplaySettings() {
        AppPreferences prefs = new AppPreferences(app);
        prefs.setMode(1);
        AlarmSettings settings = new AlarmSettings();
        // With these two options off, the example and extra bars stay hidden even after the
        // reveal.
        settings.setOption5(false);
        settings.setOption6(false);
        prefs.setSettings(settings);
        UnitActivity activity = open(app, -1);
        pick(activity, 2);
        View card = card(activity);
        // The cue replaces the word in the definition with dots until the reveal.
        assertEquals("Placeholder definition of ......", text(card, R.id.word_def));
        card.findViewById(R.id.show_ans).performClick();
        assertEquals("Placeholder definition of word023.", text(card, R.id.word_def));
        assertFalse(shows(card, R.id.word_exam_bar) || shows(card, R.id.word_extra_bar));

        // With the settings disabled, the next picked card opens without a reveal button.
        settings.setEnabled(false);
        prefs.setSettings(settings);
        pick(activity, 3);
        assertFalse(shows(card(activity), R.id.show_ans));
    }

    @Test
    public void ratingSchedulesTheCardAndTheStatusCountsIt() {
        UnitActivity activity = open(app, 4);
        View card = card(activity);
        // Easy gives grade 4 and a later learning date, and the stats row for word 25 of book 1
        // holds 4 in column 5.
        card.findViewById(R.id.word_btn_easy).performClick();
        BookDatabase db = BookDatabase.getInstance(app);
        LearningData saved = db.getCard(25, 1);
        assertEquals(4, (int) saved.getGrade());
        assertTrue(saved.getNextLearnDate().after(new Date()));
        assertEquals(4, db.getIntColumn("card_stats_table", BookDatabase.STATS_COLUMNS, 25, 1, 5));
        assertTrue(((android.widget.Checkable) card.findViewById(R.id.word_btn_easy)).isChecked());
        // The chosen button stays checked and a badge shows the interval that was given.
        assertTrue(shows(card, R.id.interval_badge));
        assertFalse(text(card, R.id.interval_badge).isEmpty());

        // Two more ratings, on word026 and word027, feed the status counts read below; the last
        // one comes after the preference change.
        pick(activity, 5);
        card(activity).findViewById(R.id.word_btn_didnt_know).performClick();
        // a card whose interval reaches the learned interval counts as learned
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("8XNljcFcfeY", 1).commit();
        pick(activity, 6);
        card(activity).findViewById(R.id.word_btn_very_easy).performClick();
        menu(activity, R.id.menu_unit_status);
        View status = dialog(activity, "status");
        assertEquals("1", text(status, R.id.status_value1));
        assertEquals("0", text(status, R.id.status_value2));
        assertEquals("1", text(status, R.id.status_value3));
        assertEquals("1", text(status, R.id.status_value4));
    }

    /** The open status dialog is built again when the system recreates the screen in a new process. */
    @Test
    public void statusDialogComesBackAfterTheProcessWasKilled() {
        // The controller is kept so the same activity can be recreated later in the test.
        Intent intent = new Intent(app, UnitActivity.class).putExtra("book_num", 1).putExtra("unit_id", 2)
                .putExtra("word_id", 4).putExtra("search", true);
        org.robolectric.android.controller.ActivityController<UnitActivity> controller =
                Robolectric.buildActivity(UnitActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        card(controller.get()).findViewById(R.id.word_btn_easy).performClick();
        menu(controller.get(), R.id.menu_unit_status);
        UnitStatusDialog.statusCounts = null; // a new process holds no counts
        // Recreating with the static counts gone forces the rebuilt dialog to compute them again;
        // the single easy rating must still show as 1.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        assertEquals("1", text(dialog(controller.get(), "status"), R.id.status_value3));
    }

    @Test
    public void editedWordIsSavedShownKeptAndDeleted() {
        UnitActivity activity = open(app, 4);
        menu(activity, R.id.menu_edit);
        View edit = dialog(activity, "edit_card");
        assertEquals("word025", text(edit, R.id.edit_card_word));
        assertEquals("v.", text(edit, R.id.edit_card_type));
        assertEquals("2/8", text(edit, R.id.edit_card_type_count));
        ((EditText) edit.findViewById(R.id.edit_card_mean)).setText("new meaning");
        ((EditText) edit.findViewById(R.id.edit_card_note)).setText("my note");
        // Presses the dialog's button labelled with this text.
        TestHost.press(activity.getSupportFragmentManager(), "edit_card", app.getString(R.string.pr_submit));
        View card = card(activity);
        // The card shows the meaning with a leading space, while the edit dialog below shows it
        // without.
        assertEquals(" new meaning", text(card, R.id.word_mean));
        assertEquals("my note", text(card, R.id.word_note));
        assertTrue(shows(card, R.id.word_note_bar));

        // Reopening the screen shows the edit is read back from the database.
        activity = open(app, 4);
        assertEquals(" new meaning", text(card(activity), R.id.word_mean));
        menu(activity, R.id.menu_edit);
        assertEquals("new meaning", text(dialog(activity, "edit_card"), R.id.edit_card_mean));
        // Delete drops the edit, so the card shows the installed meaning again and no edited row
        // remains for word 25.
        TestHost.press(activity.getSupportFragmentManager(), "edit_card", app.getString(R.string.edit_card_delete));
        assertTrue(text(card(activity), R.id.word_mean).contains("25"));
        assertNull(BookDatabase.getInstance(app).getEditedCard(25));
    }

    @Test
    public void reportReachesTheServerOnceAnHour() throws Exception {
        // The server is stopped in the finally block even when an assertion fails.
        AppServer server = TestHost.startServer();
        try {
            UnitActivity activity = open(app, 4);
            menu(activity, R.id.menu_report);
            assertEquals("word025", text(dialog(activity, "set_interval"), R.id.report_word));
            ((EditText) dialog(activity, "set_interval").findViewById(R.id.report_comment)).setText("typo");
            TestHost.press(activity.getSupportFragmentManager(), "set_interval", app.getString(R.string.pr_submit));
            View root = activity.getWindow().getDecorView();
            String sent = app.getString(R.string.unit_report_sent);
            // The result arrives asynchronously, so the test polls for the sent message for up to
            // 10000 ms.
            assertTrue(TestHost.waitFor(() -> TestHost.findText(root, sent) != null, 10000));
            // The server keeps reports under its private storeDir, read here through reflection.
            File reports = new File(ReflectionHelpers.<File>getField(server, "storeDir"), "reports.txt");
            String report = new String(Files.readAllBytes(reports.toPath()), "UTF-8");
            // The report carries the comment, the word and 1.2.5, the book, unit and place of
            // word025.
            assertTrue(report, report.contains("typo") && report.contains("word025") && report.contains("1.2.5"));

            // A second report right after the first opens no dialog; after 4 s of clock the later
            // text is looked for instead.
            menu(activity, R.id.menu_report);
            assertNull(dialog(activity, "set_interval"));
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
            assertNotNull(TestHost.findText(root, app.getString(R.string.report_later)));
        } finally {
            server.stop();
        }
    }

    /** With no server answering, the report fails with its message and another may follow. */
    @Test
    public void unansweredReportCanBeSentAgain() {
        // No server is started here, so the request gets no answer.
        UnitActivity activity = open(app, 4);
        menu(activity, R.id.menu_report);
        TestHost.press(activity.getSupportFragmentManager(), "set_interval", app.getString(R.string.pr_submit));
        String failed = app.getString(R.string.unit_report_failed);
        assertTrue(TestHost.waitFor(() -> TestHost.findText(activity.getWindow().getDecorView(), failed) != null, 10000));
        menu(activity, R.id.menu_report);
        // After a failure the dialog opens again, so the hourly limit did not start.
        assertNotNull(dialog(activity, "set_interval"));
    }

    @Test
    public void shareCarriesTheWord() {
        UnitActivity activity = open(app, 4);
        menu(activity, R.id.menu_share);
        // The menu item starts a chooser whose wrapped EXTRA_INTENT is the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("word025") && shared.contains("Placeholder definition of word025."));
    }

    /** Selects the first four letters of the word and picks the selection's translate item. */
    private static void translate(UnitActivity activity) {
        TextView word = card(activity).findViewById(R.id.word_word);
        assertTrue(word.requestFocus());
        // Characters 0 to 4 of word025 select "word", the query the translate tests expect.
        android.text.Selection.setSelection((android.text.Spannable) word.getText(), 0, 4);
        android.view.ActionMode.Callback callback = word.getCustomSelectionActionModeCallback();
        android.view.ActionMode mode = word.startActionMode(callback);
        callback.onActionItemClicked(mode, mode.getMenu().findItem(651));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void selectionGoesToTheTranslator() {
        UnitActivity activity = open(app, 4);
        translate(activity);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.translate", sent.getPackage());
        // The selection travels as the q query parameter of the intent's data.
        assertEquals("word", sent.getData().getQueryParameter("q"));
    }

    @Test
    public void missingDictionaryOffersTheChoice() {
        UnitActivity activity = open(app, 4);
        // Makes starting an activity fail when nothing installed handles the intent, so the
        // translator intent cannot start.
        shadowOf(app).checkActivities(true);
        translate(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(TestHost.findText(activity.getWindow().getDecorView(), app.getString(R.string.no_dictionary)));
        // The choice list is reached from the text of entry 3 of the translate array, two parents
        // up from that row's text view.
        ListView choices = (ListView) TestHost.findText(dialog(activity, "list"),
                app.getResources().getStringArray(R.array.translate)[3]).getParent().getParent();
        // Picking entry 3 stores the choice, so the next translation opens the app's search screen
        // with the selection as its query.
        choices.performItemClick(null, 3, 3);
        shadowOf(getMainLooper()).idle();

        translate(activity);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.dordario.eew.view.search.SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("word", search.getStringExtra("search_query"));

        // With this stored value set to 4, the translate item copies the selection to the
        // clipboard instead.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("85v6E0xiQqmS", 4).apply();
        translate(activity);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("word", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
