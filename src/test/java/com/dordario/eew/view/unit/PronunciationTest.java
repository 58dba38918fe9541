/*
 * Checks which part of a word's sound file each control plays, on the unit screen and on the
 * review screen. It runs under Robolectric with a paused main looper, so playback time moves only
 * when play advances the clock. Each test opens a screen through openUnit or openReview and acts
 * on its views. It then inspects the activity's private player field through reflection: the file
 * the player was given, whether it plays, the seek still pending and where it stopped. setUp must
 * run first, resetting the app and installing the sound files that the screens load.
 */
package com.dordario.eew.view.unit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.view.todayCards.TodayCardsActivity;
import com.dordario.eew.view.unit.music.SoundHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pronunciation of a word's parts on the unit screen and in the review. Every word's sound has
 * its headword at 0 ms, its definition from 1000 ms and its example from 2000 ms (content
 * database); the host plays each file for 3000 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {

    private Application app;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Installs the sound files; the missing-file test deletes one of them after this has run.
        SoundHost.install(app);
    }

    /**
     * Position is 0-based within the unit, so unit 2 with position 4 loads 1_2_5.ogg. As the tests
     * show, search true opens the word with its bars usable, while false leaves the card to the
     * question mode stored in preferences.
     */
    private UnitActivity openUnit(int unit, int position, boolean search) {
        Intent intent = new Intent(app, UnitActivity.class).putExtra("book_num", 1)
                .putExtra("unit_id", unit).putExtra("word_id", position).putExtra("search", search);
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class, intent).setup().get();
        // Idling for zero time runs the work already posted to the main looper without moving the
        // clock, so no sound time passes before the test acts.
        play(0);
        return activity;
    }

    private TodayCardsActivity openReview() {
        // Makes one word due so the review screen has a card to show; it must be saved before the
        // activity is built.
        BookDatabase.getInstance(app).saveCard(new LearningData(25, 1)); // unit 2, word 5: due
        TodayCardsActivity activity = Robolectric.buildActivity(TodayCardsActivity.class).setup().get();
        play(0);
        return activity;
    }

    private static MediaPlayer player(Activity activity) {
        // Reads the activity's private field; it stays null until a control first creates a
        // player, which the question-card and missing-file tests rely on.
        return ReflectionHelpers.getField(activity, "player");
    }

    private static void play(int ms) {
        // Advances the paused looper's clock by ms and runs every task that falls due, which is
        // how the fake player's position moves; 0 only drains pending work.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Right after a tap: the player has the word's file and plays from the given offset. */
    private void assertPlaying(Activity activity, String file, int from) {
        MediaPlayer player = player(activity);
        assertEquals(SoundHost.sound(app, file), SoundHost.source(player));
        assertTrue(player.isPlaying());
        // A seek that is still pending shows the tap asked for this offset before any time passed,
        // for example 1000 for the definition bar.
        assertEquals(from, shadowOf(player).getPendingSeek());
    }

    /** The part ended there (frames of the screen's animations move the clock a little). */
    private static void assertPausedAt(Activity activity, int end) {
        assertFalse(player(activity).isPlaying());
        // Allows 50 ms either side, so a part ending at 1000 passes when the player stopped
        // anywhere from 950 to 1050.
        assertEquals(end, player(activity).getCurrentPosition(), 50);
    }

    @Test
    public void barsOfTheUnitScreenPlayTheirPartOfTheWordsSound() {
        UnitActivity activity = openUnit(2, 4, true);

        activity.findViewById(R.id.word_title_bar).performClick();
        assertPlaying(activity, "1_2_5.ogg", 0);
        play(1000);
        assertPausedAt(activity, 1000);

        activity.findViewById(R.id.word_def_bar).performClick();
        assertPlaying(activity, "1_2_5.ogg", 1000);
        play(1000);
        assertPausedAt(activity, 2000);

        activity.findViewById(R.id.word_exam_bar).performClick();
        assertPlaying(activity, "1_2_5.ogg", 2000);
        // The example starts at 2000 and the file lasts 3000 ms, so 1100 ms runs past the 1000 ms
        // left and the player completes instead of pausing.
        play(1100);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player(activity)).getState());

        // A long click plays from the start without stopping at 1000 ms: after 2500 ms it still
        // plays, later than the headword or definition part would end.
        activity.findViewById(R.id.word_title_bar).performLongClick();
        assertPlaying(activity, "1_2_5.ogg", 0);
        play(2500);
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void aQuestionCardPlaysNothingUntilRevealedThenAutoPlaysTheChosenPart() {
        new AppPreferences(app).setMode(1); // the definition is the cue; the bars stay locked
        UnitActivity activity = openUnit(2, 0, false);
        ListView list = activity.findViewById(R.id.word_list);

        shadowOf(list).performItemClick(4);
        play(0);
        activity.findViewById(R.id.word_def_bar).performClick();
        // The bars are locked on a question card, so the tap on the definition bar must not create
        // any player.
        assertNull(player(activity));
        activity.findViewById(R.id.show_ans).performClick();
        assertNull(player(activity)); // auto-play is off

        // Stores two preference values; the rest of the test shows that with them a revealed card
        // plays a part on its own.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("95N9yYNJHWBcHWemaTKy", true).putInt("qk9sc91r15", 2).apply();
        // Back is pressed and allowed to take effect before the next list click; position 5 is the
        // file 1_2_6.ogg.
        activity.onBackPressed();
        play(0);
        shadowOf(list).performItemClick(5);
        play(0);
        activity.findViewById(R.id.show_ans).performClick();
        // Playing from 1000 and pausing at 2000 is the span of the definition.
        assertPlaying(activity, "1_2_6.ogg", 1000);
        play(1000);
        assertPausedAt(activity, 2000);
    }

    @Test
    public void theReviewsSoundBarPlaysPausesSeeksAndStops() {
        TodayCardsActivity activity = openReview();
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);

        activity.findViewById(R.id.sound_play).performClick();
        assertPlaying(activity, "1_2_5.ogg", 0);
        play(700);
        MediaPlayer player = player(activity);
        assertTrue(seekBar.isEnabled());
        // The seek bar spans the whole 3000 ms file, and after 700 ms its progress follows the
        // player's position within 50 ms.
        assertEquals(3000, seekBar.getMax());
        assertEquals(player.getCurrentPosition(), seekBar.getProgress(), 50);

        activity.findViewById(R.id.sound_pause).performClick();
        assertFalse(player.isPlaying());
        // Kept to show that resuming does not restart: 500 ms pass while paused, and the same
        // player carries on from this position.
        int pausedAt = player.getCurrentPosition();
        play(500);
        activity.findViewById(R.id.sound_play).performClick();
        assertSame(player, player(activity));
        assertTrue(player.isPlaying());
        assertEquals(pausedAt, player.getCurrentPosition());

        // Calls the listener as if the user dragged to 2500, which must become a seek on the same
        // player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals(2500, shadowOf(player).getPendingSeek());

        // Held in a local because stop ends this player, and the later bar tap may put a new one
        // in the field.
        MediaPlayer played = player(activity);
        activity.findViewById(R.id.sound_stop).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        assertFalse(seekBar.isEnabled());

        // The card's bars play their parts through the same player.
        activity.findViewById(R.id.word_def_bar).performClick();
        assertPlaying(activity, "1_2_5.ogg", 1000);
        play(1000);
        assertPausedAt(activity, 2000);
    }

    @Test
    public void aMissingSoundFileShowsTheNoSoundMessage() {
        assertTrue(new File(SoundHost.sound(app, "1_2_5.ogg")).delete());
        String noSound = app.getString(R.string.no_sound);

        UnitActivity unit = openUnit(2, 4, true);
        unit.findViewById(R.id.word_title_bar).performClick();
        play(0);
        assertTrue(TestHost.shows(unit, noSound));
        // On the unit screen a missing file leaves no player at all, while on the review screen
        // below a player exists but does not play.
        assertNull(player(unit));
        play(4000); // the message goes

        TodayCardsActivity review = openReview();
        review.findViewById(R.id.sound_play).performClick();
        play(0);
        assertTrue(TestHost.shows(review, noSound));
        assertFalse(player(review).isPlaying());
    }
}
