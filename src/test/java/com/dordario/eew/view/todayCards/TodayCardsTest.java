/*
 * Covers the daily review screen end to end: which due cards it shows and in what order, how wrong
 * answers come back, the learned, delete and word-list actions, the drawer's trips to the unit and
 * settings screens, and the rate prompt. rate() makes cards due in book 1, as the unit screen
 * would, and open() builds a new TodayCardsActivity, then idles the main looper so its queued work
 * has run. Each answer is a button click followed by another idle. shown() turns the shown
 * WordFragment's unit and word arguments back into a word index, so tests compare cards by word.
 */
package com.dordario.eew.view.todayCards;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.scheduling.SpacedScheduler;
import com.dordario.eew.util.RateThisApp;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.dordario.eew.view.unit.UnitActivity;
import com.dordario.eew.view.unit.WordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TodayCardsTest {

    private Application app;
    private BookDatabase db;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        // As the app's start does: the content database, then the launch count of the rate prompt.
        TestHost.installContent(app);
        RateThisApp.onStart(app);
        db = BookDatabase.getInstance(app);
    }

    /** A word of book 1 rated in the unit screen: its card and stats, saved by BookDatabase. */
    private void rate(int word, int grade) {
        LearningData card = db.getCard(word, 1);
        // Reuses the stored card when one exists, so a second rating builds on it; otherwise it
        // schedules a new card. Grade 0 leaves the card due, which every test here relies on.
        card = new SpacedScheduler().schedule(card == null ? new LearningData(word, 1) : card, grade, false);
        db.saveCard(card);
        db.saveCardStats(word, 1, 0);
    }

    private static TodayCardsActivity open() {
        TodayCardsActivity a = Robolectric.buildActivity(TodayCardsActivity.class).setup().get();
        // Idling lets work queued during creation run before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static WordFragment card(TodayCardsActivity a) {
        return (WordFragment) a.getSupportFragmentManager().findFragmentById(R.id.today_fragment);
    }

    /** The word (index in book 1) of the card shown. */
    private static int shown(TodayCardsActivity a) {
        Fragment f = card(a);
        // Maps unit and word ids back to a book index at 20 words per unit: unit 2, word 3 gives
        // (2 - 1) * 20 + 3 = 23.
        return (f.getArguments().getInt("unit_id") - 1) * 20 + f.getArguments().getInt("word_id");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void answer(TodayCardsActivity a, int button) {
        a.findViewById(button).performClick();
        // Idling after the click lets the next card's fragment transaction run before shown()
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reviewRatesDueCardsRevisitsWrongOnesAndClosesWhenDone() {
        rate(1, 0);
        rate(2, 0);
        TodayCardsActivity a = open();
        assertFalse(a.isFinishing());
        // Both counters start from the two due cards.
        assertEquals("2", text(a, R.id.today_remaining_cards));
        assertEquals("0", text(a, R.id.today_wrong_cards));
        int first = shown(a);
        // "Didn't know" moves the card from the remaining count to the wrong count.
        answer(a, R.id.word_btn_didnt_know);
        assertEquals("1", text(a, R.id.today_remaining_cards));
        assertEquals("1", text(a, R.id.today_wrong_cards));
        int second = shown(a);
        // The two cards are words 1 and 2 in either order, so their sum is 1 + 2 = 3.
        assertEquals(3, first + second);
        answer(a, R.id.word_btn_easy);
        // "Easy" on the second card stores grade 4 and writes 1 to column 4 of its stats row.
        assertEquals(4, (int) db.getCard(second, 1).getGrade());
        assertEquals(1, db.getIntColumn(BookDatabase.STATS_TABLE, BookDatabase.STATS_COLUMNS, second, 1, 4));
        assertEquals("0", text(a, R.id.today_remaining_cards));
        // With none remaining, the wrong card comes back.
        assertEquals(first, shown(a));
        answer(a, R.id.word_btn_easy);
        // Rating it right empties the review: the activity finishes and no card is due any more.
        assertTrue(a.isFinishing());
        assertEquals(0, db.queryDueCards(app).getCount());
    }

    @Test
    public void reviewRefusesWhenNothingIsDueOrABookIsMissing() {
        // With nothing due, opening finishes at once and shows the no_card_today toast.
        assertTrue(open().isFinishing());
        assertEquals(app.getString(R.string.no_card_today), TestHost.toast());

        rate(1, 0);
        // The Today book setting: only book 2's cards are asked for.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ottO2RMA23QY2Es", 2).commit();
        // Book 2 is chosen while only book 1 has a due card, so the same refusal follows.
        assertTrue(open().isFinishing());
        assertEquals(app.getString(R.string.no_card_today), TestHost.toast());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ottO2RMA23QY2Es", 1).commit();
        // Back on book 1, the due card is shown and the activity stays open.
        assertFalse(open().isFinishing());

        // A due card of book 2, whose content was never downloaded.
        LearningData card = new SpacedScheduler().schedule(new LearningData(5, 2), 0, false);
        db.saveCard(card);
        // Even with book 1 chosen, this card makes open finish with the database_needs_update
        // toast.
        assertTrue(open().isFinishing());
        assertEquals(app.getString(R.string.database_needs_update), TestHost.toast());
    }

    @Test
    public void learnedButtonMenuAndThresholdMarkCardsLearnedAndDeleteRemovesOne() {
        for (int w = 1; w <= 5; w++) rate(w, 0);
        TodayCardsActivity a = open();
        int w1 = shown(a);
        // learnedBtn is called directly with a null view, and the learned-card dialog then needs a
        // yes.
        a.learnedBtn(null);
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.press(a, "learned-card", R.string.pr_yes);
        // Status 1 marks the card learned, and the remaining count drops from 5 to 4.
        assertEquals(1, (int) db.getCard(w1, 1).getStatus());
        assertEquals("4", text(a, R.id.today_remaining_cards));

        int w2 = shown(a);
        assertTrue(w2 != w1);
        // The menu item marks the next card learned with no dialog, since no press follows it.
        shadowOf(a).clickMenuItem(R.id.menu_learned);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) db.getCard(w2, 1).getStatus());
        assertEquals("3", text(a, R.id.today_remaining_cards));

        // An interval (here 1 day) at the learned threshold setting marks the card learned.
        int w3 = shown(a);
        // "Very easy" under the default threshold leaves the card at status 0.
        answer(a, R.id.word_btn_very_easy);
        assertEquals(0, (int) db.getCard(w3, 1).getStatus());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("8XNljcFcfeY", 1).commit();
        int w4 = shown(a);
        answer(a, R.id.word_btn_very_easy);
        assertEquals(1, (int) db.getCard(w4, 1).getStatus());
        int w5 = shown(a);
        // w5 is the last card left, so deleting it removes the card and its stats row (read back
        // as -1) and also ends the review.
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.press(a, "delete-card", R.string.pr_yes);
        assertNull(db.getCard(w5, 1));
        assertEquals(-1, db.getIntColumn(BookDatabase.STATS_TABLE, BookDatabase.STATS_COLUMNS, w5, 1, 4));
        assertTrue(a.isFinishing());
    }

    private static void delete(TodayCardsActivity a) {
        // Menu delete, answered yes, then a second idle so work posted by the confirmation runs
        // before the caller reads the screen.
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.press(a, "delete-card", R.string.pr_yes);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingARevisitedWrongCardShowsTheNextWrongCard() {
        // In order: both cards wrong, then the wrong cards come back in turn.
        rate(1, 0);
        rate(2, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Jv9fLfFCg0VQ", true).commit();
        TodayCardsActivity a = open();
        int first = shown(a);
        answer(a, R.id.word_btn_didnt_know);
        int second = shown(a);
        answer(a, R.id.word_btn_didnt_know);
        // After both answers are wrong, the first card comes back.
        assertEquals(first, shown(a));
        delete(a);
        // Deleting it must move on to the second wrong card, not show the next_error message.
        assertFalse(TestHost.shows(a, R.string.next_error));
        assertEquals(second, shown(a));
        answer(a, R.id.word_btn_easy);
        // Rating the last card right finishes the review.
        assertTrue(a.isFinishing());

        // Not in order: both wrong, then the review goes through the wrong cards.
        rate(3, 0);
        rate(4, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Jv9fLfFCg0VQ", false).commit();
        a = open();
        first = shown(a);
        answer(a, R.id.word_btn_didnt_know);
        second = shown(a);
        answer(a, R.id.word_btn_didnt_know);
        // Out of order, the first wrong card comes back, is missed again, and the second follows
        // it.
        assertEquals(first, shown(a));
        answer(a, R.id.word_btn_didnt_know);
        assertEquals(second, shown(a));
        delete(a);
        assertFalse(TestHost.shows(a, R.string.next_error));
        // Deleting the second brings back the first, which is still wrong.
        assertEquals(first, shown(a));
    }

    @Test
    public void cardsDueAgainAtTheEndOfTheListAreAllStillToDo() {
        rate(1, 0);
        rate(2, 0);
        rate(3, 0);
        TodayCardsActivity a = open();
        // the last card of the list, picked ahead of the other two, is deleted
        a.remainList(null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(WordsListDialog.DIALOG_TAG);
        ListView list = d.getDialog().findViewById(android.R.id.list);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null, 10000));
        // Position 2, the last row, is picked and becomes the shown card.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        // meanwhile another card has come due
        rate(4, 0);
        delete(a);
        // the due cards are asked for again: the two left and the new one
        assertEquals("3", text(a, R.id.today_remaining_cards));
        // The list opened again shows those same three cards.
        a.remainList(null);
        shadowOf(Looper.getMainLooper()).idle();
        d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(WordsListDialog.DIALOG_TAG);
        ListView again = d.getDialog().findViewById(android.R.id.list);
        assertTrue(TestHost.waitFor(() -> again.getAdapter() != null, 10000));
        assertEquals(3, again.getAdapter().getCount());
    }

    @Test
    public void wordListsShowTheirWordsAndPickingOneShowsThatCard() {
        rate(3, 0);
        rate(25, 0);
        TodayCardsActivity a = open();
        // With no wrong cards, wrongList shows the empty_list text.
        a.wrongList(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestHost.findText(a.getWindow().getDecorView(), a.getString(R.string.empty_list)));

        a.remainList(null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(WordsListDialog.DIALOG_TAG);
        ListView list = d.getDialog().findViewById(android.R.id.list);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null, 10000));
        assertEquals(2, list.getAdapter().getCount());
        int other = shown(a) == 3 ? 25 : 3;
        // The adapter's order is not assumed: the row holding the card not on screen is found by
        // its word%03d label.
        int position = list.getAdapter().getItem(0).equals(String.format("word%03d", other)) ? 0 : 1;
        assertEquals(String.format("word%03d", other), list.getAdapter().getItem(position));
        int first = shown(a);
        // Picking that row shows its card and dismisses the dialog.
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, shown(a));
        assertFalse(d.isAdded());
        // Rated, the picked card gives way to the one it replaced.
        answer(a, R.id.word_btn_easy);
        assertEquals(first, shown(a));
    }

    @Test
    public void drawerGoToUnitAndSettingsComeBackToTheCard() {
        rate(23, 0);
        TodayCardsActivity a = open();
        // menuDrawer is read by reflection; in portrait it sits at the bottom, with seekBar1 on
        // screen.
        MenuDrawer drawer = ReflectionHelpers.getField(a, "menuDrawer");
        assertEquals(Position.BOTTOM, ReflectionHelpers.getField(drawer, "mPosition"));
        assertNotNull(a.findViewById(R.id.seekBar1));
        a.handleBtn(null);
        shadowOf(Looper.getMainLooper()).idle();
        // handleBtn with a null view moves the drawer out of its closed state.
        assertTrue(drawer.getDrawerState() != MenuDrawer.STATE_CLOSED);

        Fragment before = card(a);
        // The go item starts UnitActivity for a result.
        shadowOf(a).clickMenuItem(R.id.menu_go);
        ShadowActivity.IntentForResult go = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(UnitActivity.class.getName(), go.intent.getComponent().getClassName());
        UnitActivity unit = Robolectric.buildActivity(UnitActivity.class, go.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment word = unit.getSupportFragmentManager().findFragmentById(R.id.unit_word_container);
        // Word 23 opens in the unit screen as unit 2, word 3.
        assertEquals(2, word.getArguments().getInt("unit_id"));
        assertEquals(3, word.getArguments().getInt("word_id"));
        // Even a cancelled result replaces the card fragment with a new one showing the same word.
        shadowOf(a).receiveResult(go.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card(a) != before);
        assertEquals(23, shown(a));

        before = card(a);
        shadowOf(a).clickMenuItem(R.id.menu_setting);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Returning from settings also rebuilds the card fragment on word 23.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card(a) != before);
        assertEquals(23, shown(a));

        // Under landscape qualifiers the next activity puts the drawer on the right with the
        // vertical seek bar, still on word 23.
        RuntimeEnvironment.setQualifiers("+land");
        a = open();
        drawer = ReflectionHelpers.getField(a, "menuDrawer");
        assertEquals(Position.RIGHT, ReflectionHelpers.getField(drawer, "mPosition"));
        assertNotNull(a.findViewById(R.id.vertical_seekBar));
        assertEquals(23, shown(a));
    }

    /** Rates the shown card wrong, then seven right: returns the card shown next. */
    private static int afterOneWrongAndSevenRight(TodayCardsActivity a, java.util.List<Integer> seen) {
        // seen collects each card answered right, so the caller can check whether the returned
        // card was one of them.
        answer(a, R.id.word_btn_didnt_know);
        for (int i = 0; i < 7; i++) {
            seen.add(shown(a));
            answer(a, R.id.word_btn_easy);
        }
        return shown(a);
    }

    @Test
    public void wrongCardsComeBackAfterSevenAnswersUnlessTheReviewIsOrdered() {
        // Nine due cards: one wrong answer plus seven right ones still leave one card unseen.
        for (int w = 1; w <= 9; w++) rate(w, 0);
        TodayCardsActivity a = open();
        int wrong = shown(a);
        java.util.List<Integer> seen = new java.util.ArrayList<>();
        // Out of order, the wrong card is back right after seven answers.
        assertEquals(wrong, afterOneWrongAndSevenRight(a, seen));

        for (int w = 10; w <= 18; w++) rate(w, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Jv9fLfFCg0VQ", true).commit();
        a = open();
        wrong = shown(a);
        seen.clear();
        seen.add(wrong);
        // In order, the card after seven answers is neither the wrong one nor any of the seven, so
        // the wrong card waits.
        assertFalse(seen.contains(afterOneWrongAndSevenRight(a, seen)));
    }

    private void launches(int count) {
        // Stores count - 1 with opt_out cleared before RateThisApp.onStart, so launches(10) brings
        // the count to ten.
        app.getSharedPreferences("rate_prompt", 0).edit().putInt("launch_count", count - 1)
                .putBoolean("opt_out", false).commit();
        RateThisApp.onStart(app);
    }

    @Test
    public void ratePromptRateLaterAndDontShow() {
        rate(1, 0);
        TodayCardsActivity a = open();
        // The single launch counted in setUp is not enough for the prompt.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Rate-dialog"));

        launches(10);
        a = open();
        // "Rate" opens the market link and opts out, so the prompt is not due again.
        TestHost.press(a, "Rate-dialog", R.string.pr_rate);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.market_link), store.getDataString());
        assertTrue(app.getSharedPreferences("rate_prompt", 0).getBoolean("opt_out", false));
        assertFalse(RateThisApp.shouldShowRateDialog());

        launches(10);
        a = open();
        TestHost.press(a, "Rate-dialog", R.string.pr_later);
        // "Later" removes the stored launch count, and the prompt is no longer due.
        assertFalse(app.getSharedPreferences("rate_prompt", 0).contains("launch_count"));
        assertFalse(RateThisApp.shouldShowRateDialog());

        launches(10);
        a = open();
        TestHost.press(a, "Rate-dialog", R.string.pr_dont_show);
        // "Don't show" starts nothing, yet sets opt_out just as rating does.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(app.getSharedPreferences("rate_prompt", 0).getBoolean("opt_out", false));
    }
}
