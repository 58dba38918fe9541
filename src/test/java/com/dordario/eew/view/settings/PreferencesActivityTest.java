/*
 * Robolectric tests of the settings screen's three sections of rows, the dialogs they open and the
 * preferences each choice writes. setUp resets the app and keeps the default SharedPreferences, so
 * tests can preset values and read back what a row stored. Helpers act on a section and a row
 * position: Screen.row taps or long-presses, hold sends raw touch events, and choose and toggle
 * pick items in the list dialogs. Some choices change other settings as well, and a few refuse a
 * value and keep the old one.
 */
package com.dordario.eew.view.settings;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.view.settings.deleteSounds.DeleteSoundsActivity;
import com.dordario.eew.view.settings.statistics.StatisticsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.dordario.eew.view.settings.Screen.dialog;
import static com.dordario.eew.view.settings.Screen.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Ids of the section layouts; each holds one child row per entry of its title array, and rows
     * are addressed by that index.
     */
    private static final int GENERAL = R.id.preference_general_layout, METHOD = R.id.preference_method_layout,
            OTHER = R.id.preference_other_layout;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.resetApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private PreferencesActivity open() {
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private static String text(PreferencesActivity a, int section, int pos, int id) {
        // Reads a text view by id from row pos of the given section.
        return ((TextView) ((ViewGroup) a.findViewById(section)).getChildAt(pos).findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheirSectionsStoreChoicesAndOpenTheOtherScreens() {
        prefs.edit().putString("z4qwxyM79U62FcQBbB8c", "/data/eew").apply();
        PreferencesActivity a = open();
        int[] sections = {GENERAL, METHOD, OTHER};
        int[][] arrays = {{R.array.preference_general, R.array.preference_general_sum},
                {R.array.preference_method, R.array.preference_method_sum}, {R.array.preference_other, R.array.preference_other_sum}};
        for (int s = 0; s < 3; s++) {
            String[] titles = a.getResources().getStringArray(arrays[s][0]), sums = a.getResources().getStringArray(arrays[s][1]);
            // Each section has as many rows as its title array has entries, and the summary of
            // every row matches its array entry.
            assertEquals(titles.length, ((ViewGroup) a.findViewById(sections[s])).getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], text(a, sections[s], i, R.id.preference_title));
                // General row 8 is skipped because its summary also shows the stored folder.
                if (s != 0 || i != 8)
                    assertEquals(sums[i], text(a, sections[s], i, R.id.preference_summary));
            }
        }
        // With the folder preset to "/data/eew", row 8's summary ends with a newline and that
        // path.
        assertTrue(text(a, GENERAL, 8, R.id.preference_summary).endsWith("\n/data/eew"));
        // the first visit shows the help once
        assertNotNull(dialog(a, "preferences-help"));

        // This box is on by default, so read with default true it must now be false after one tap.
        row(a, GENERAL, 1, false); // keep screen on, on by default
        assertFalse(prefs.getBoolean("djk20zxKksS", true));
        row(a, GENERAL, 3, false); // orientation
        // Orientation list item 2 is stored as 2.
        choose(a, 2);
        assertEquals(2, prefs.getInt("NEzrh4wLh3tZ", 0));
        row(a, METHOD, 4, true); // long press: help
        assertNotNull(dialog(a, "prefs-item-help"));
        dialog(a, "prefs-item-help").dismiss();
        // A long hold shows the item help instead of toggling, so the box stays false.
        hold(a, GENERAL, 1); // a finger held on a check box row: its help, the box as it was
        assertNotNull(dialog(a, "prefs-item-help"));
        assertFalse(prefs.getBoolean("djk20zxKksS", true));

        row(a, OTHER, 0, false);
        assertEquals(StatisticsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        row(a, OTHER, 3, false);
        assertEquals(DeleteSoundsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A second opening finds the help already shown and opens none.
        assertNull(dialog(open(), "preferences-help"));
    }

    /** Holds a finger on row pos of a section past the long-press time, then lifts it. */
    private static void hold(PreferencesActivity a, int section, int pos) {
        View row = ((ViewGroup) a.findViewById(section)).getChildAt(pos).findViewById(R.id.preference_layout);
        // Touches at the row's centre, so the events land inside it.
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second on the main looper goes past Android's long-press timeout before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Screen.idle();
    }

    /** Chooses item pos of the one-choice list dialog now shown. */
    private static void choose(PreferencesActivity a, int pos) {
        // Finds the dialog's ListView and clicks item pos, then lets the looper run so the choice
        // is stored.
        TestHost.find(dialog(a, "list").getDialog().getWindow().getDecorView(), ListView.class, null).performItemClick(null, pos, 0);
        Screen.idle();
    }

    @Test
    public void checkBoxRowsStoreTheKeysTheCardsRead() {
        PreferencesActivity a = open();
        dialog(a, "preferences-help").dismiss();
        // Turning auto-play on opens the part list first, and item 3 is stored as 3. Turning it
        // off later opens no list.
        row(a, GENERAL, 0, false); // auto-play asks for the part first
        assertTrue(prefs.getBoolean("95N9yYNJHWBcHWemaTKy", false));
        choose(a, 3);
        assertEquals(3, prefs.getInt("qk9sc91r15", 0));
        row(a, GENERAL, 0, false);
        assertFalse(prefs.getBoolean("95N9yYNJHWBcHWemaTKy", true));
        assertNull(dialog(a, "list"));

        // The first switch-on shows its help once; switching off and back does not show it again.
        row(a, METHOD, 3, false); // interval display, with its one-time help
        assertTrue(prefs.getBoolean("m3EjHbfaSuLpZji7S6bb", false));
        dialog(a, "prefs-interval-first").dismiss();
        row(a, METHOD, 3, false);
        assertFalse(prefs.getBoolean("m3EjHbfaSuLpZji7S6bb", true));
        assertNull(dialog(a, "prefs-interval-first"));
        row(a, METHOD, 4, false);
        row(a, METHOD, 5, false);
        assertTrue(prefs.getBoolean("atZlsmrs9RqD", false) && prefs.getBoolean("Jv9fLfFCg0VQ", false));
    }

    @Test
    public void pickerDialogsStoreOnSetWithinTheirBounds() {
        // The interval is preset to 80 so the empty-field case below can prove it is kept.
        prefs.edit().putInt("8XNljcFcfeY", 80).apply();
        PreferencesActivity a = open();
        row(a, GENERAL, 2, false);
        // The font picker's range and starting value come from integer resources, and Set stores
        // the picked 20.
        android.widget.NumberPicker font = dialog(a, "font-size").getDialog().findViewById(R.id.numberPicker);
        assertEquals(a.getResources().getInteger(R.integer.font_minimum), font.getMinValue());
        assertEquals(a.getResources().getInteger(R.integer.font_maximum), font.getMaxValue());
        assertEquals(a.getResources().getInteger(R.integer.font_default), font.getValue());
        font.setValue(20);
        TestHost.press(a, "font-size", R.string.pr_set);
        assertEquals(20, prefs.getInt("NVi7yElzIVjAZdO6PKKx", 0));

        row(a, GENERAL, 4, false); // reminder time and on/off
        android.app.Dialog alarm = dialog(a, "alarm-time").getDialog();
        ((android.widget.NumberPicker) alarm.findViewById(R.id.alarm_numberPicker_hour)).setValue(7);
        ((android.widget.NumberPicker) alarm.findViewById(R.id.alarm_numberPicker_minute)).setValue(15);
        // Tapping the switch turns the reminder off, so its flag, read with default true, comes
        // back false.
        alarm.findViewById(R.id.alarm_switch_text).performClick();
        TestHost.press(a, "alarm-time", R.string.pr_set);
        assertEquals(7, prefs.getInt("xyM79dIdEJhbkNEssaQ5", 0));
        assertEquals(15, prefs.getInt("6BtFbtiin0c3", 0));
        assertFalse(prefs.getBoolean("5Pi42NKjNs", true));

        // Worked cases: "" leaves 80 stored and "5" stores 5.
        for (String typed : new String[]{"", "5"}) { // an empty field keeps the interval
            row(a, METHOD, 6, false);
            ((TextView) dialog(a, "set_interval").getDialog().findViewById(R.id.set_interval_edit_text)).setText(typed);
            TestHost.press(a, "set_interval", R.string.pr_set);
            assertEquals(typed.isEmpty() ? 80 : 5, prefs.getInt("8XNljcFcfeY", 0));
        }
    }

    /** Toggles the rows of the multiple-choice dialog now shown and presses Set. */
    private static void toggle(PreferencesActivity a, int... rows) {
        ListView list = TestHost.find(dialog(a, "list_multiple").getDialog().getWindow().getDecorView(), ListView.class, null);
        // Rows are addressed by their on-screen child index, and Set is pressed after all the
        // taps.
        for (int r : rows)
            list.getChildAt(r).findViewById(R.id.List_dialog_row_layout).performClick();
        TestHost.press(a, "list_multiple", R.string.pr_set);
    }

    @Test
    public void multipleChoiceKeepsEachTickFromAnEmptyStoreAndThroughRebinds() {
        PreferencesActivity a = open();
        row(a, METHOD, 2, false);
        ListView list = TestHost.find(dialog(a, "list_multiple").getDialog().getWindow().getDecorView(), ListView.class, null);
        list.getChildAt(0).findViewById(R.id.List_dialog_row_layout).performClick();
        // the list rebinds: the first row's view shows the third entry, then the first again
        list.getAdapter().getView(0, list.getAdapter().getView(2, list.getChildAt(0), list), list);
        TestHost.press(a, "list_multiple", R.string.pr_set);
        // Nothing was stored beforehand, so only the tapped entry becomes true.
        assertArrayEquals(new Boolean[]{true, false, false}, new AppPreferences(RuntimeEnvironment.getApplication()).readBooleanArray("2AQbB7wszuRP"));
    }

    @Test
    public void questionTypeTurnsOnWhatItNeedsAndContentChoicesResetIt() {
        AppPreferences store = new AppPreferences(RuntimeEnvironment.getApplication());
        // The settings are stored with both options and the enabled flag off, so the changes below
        // come only from the question-type choices.
        AlarmSettings off = new AlarmSettings();
        off.setOption4(false);
        off.setOption5(false);
        off.setEnabled(false);
        store.setSettings(off);
        PreferencesActivity a = open();
        row(a, METHOD, 0, false);
        // Mode 5 turns on option5 and the enabled flag.
        choose(a, 5); // example
        assertEquals(5, store.getMode());
        assertTrue(store.getSettings().getOption5() && store.getSettings().isEnabled());
        row(a, METHOD, 0, false);
        // Mode 4 turns on option4 and sets the auto-play part to 1.
        choose(a, 4); // picture: its part on, auto-play the word
        assertTrue(store.getSettings().getOption4());
        assertEquals(1, prefs.getInt("qk9sc91r15", 0));
        row(a, METHOD, 7, false);
        // Choosing item 0 stores 2, because that choice is not allowed with the picture mode.
        choose(a, 0); // pictures on answer: not with picture questions
        assertEquals(2, prefs.getInt("Wh1SlPzP3JZk", 0));

        row(a, METHOD, 1, false);
        // Unticking content entry 0 turns option4 off and moves the mode from 4 back to 0.
        toggle(a, 0); // picture off: the picture question falls back to 0
        assertEquals(0, store.getMode());
        assertFalse(store.getSettings().getOption4());

        row(a, METHOD, 0, false);
        choose(a, 2); // meaning: translation of the meaning on
        // Mode 2 ticks all three content entries.
        assertArrayEquals(new Boolean[]{true, true, true}, store.readBooleanArray("2AQbB7wszuRP"));
        row(a, METHOD, 2, false);
        // Unticking entries 0 and 2 leaves {false, true, false}, and the mode is reset to 0.
        toggle(a, 0, 2);
        assertArrayEquals(new Boolean[]{false, true, false}, store.readBooleanArray("2AQbB7wszuRP"));
        assertEquals(0, store.getMode());
    }

    @Test
    public void startAndTodayBooksAreRefusedUnlessUsable() {
        PreferencesActivity a = open();
        // The row and the key share an index: general row 5 goes with the first key and method row
        // 9 with the second.
        int[][] rows = {{GENERAL, 5}, {METHOD, 9}};
        String[] keys = {"PKKIdE1QJczGE9T", "ottO2RMA23QY2Es"};
        for (int i = 0; i < 2; i++) {
            // The preset 3 must survive the refused choice.
            prefs.edit().putInt(keys[i], 3).apply();
            row(a, rows[i][0], rows[i][1], false);
            choose(a, 1); // book 1: its trial units aside, not usable
            assertTrue(Screen.shows(a, a.getString(R.string.no_book_error)));
            // The refused book leaves the stored value at 3; the default of -1 would show if it
            // were removed.
            assertEquals(3, prefs.getInt(keys[i], -1));
            row(a, rows[i][0], rows[i][1], false);
            choose(a, 0); // all books
            assertEquals(0, prefs.getInt(keys[i], -1));
        }
    }
}
