/*
 * Runs one daily review session over the cards that the book database reports as due: it loads
 * them, shows each as a WordFragment, grades answers through a spaced scheduler, saves the results
 * and picks the next card until both the remaining list and the wrong list are empty. The cards
 * list and todayIds hold the same cards at the same positions, so todayIds.indexOf(globalIndex)
 * turns a global index into a position in cards. The remaining lists and the wrong lists each pair
 * a list of global indices with a list of book ids at matching positions. Word audio plays through
 * one MediaPlayer that is released and rebuilt per card, with a seek bar chosen by orientation.
 * Dialog buttons and activity results come back by request code.
 */
package com.dordario.eew.view.todayCards;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.scheduling.Scheduler;
import com.dordario.eew.scheduling.SpacedScheduler;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.SoundData;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.AudioFiles;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.util.RateThisApp;
import com.dordario.eew.view.about.AboutActivity;
import com.dordario.eew.view.main.MainActivity;
import com.dordario.eew.view.search.SearchActivity;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.dordario.eew.view.unit.EditWordDialog;
import com.dordario.eew.view.unit.EditedWord;
import com.dordario.eew.view.unit.UnitActivity;
import com.dordario.eew.view.unit.WordFragment;
import com.dordario.eew.view.widgets.VerticalSeekBar;
import com.google.firebase.analytics.FirebaseAnalytics;

import es.dmoral.toasty.Toasty;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.logging.AppLogger;
import me.leolin.shortcutbadger.ShortcutBadger;
import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Activity that also serves as the listener for the words list dialog, the edit word dialog, the
 * word fragment and the simple dialogs, so every callback works on the session state held in the
 * fields below.
 */
public class TodayCardsActivity extends AppCompatActivity
        implements WordsListDialog.WordsListListener, EditWordDialog.EditWordListener,
        WordFragment.WordFragInterface,ISimpleDialogCancelListener, ISimpleDialogListener {

    /**
     * Besides holding the action bar, the toolbar carries the keep-screen-on flag and is the view
     * that showCard posts its fragment notification to.
     */
    private Toolbar toolbar;
    private SearchView searchView;

    /**
     * Used only by reportRated, to read the signed-in account.
     */
    private AppPreferences userManager;
    private SharedPreferences prefs;
    /**
     * Shared database instance; every grade, delete, learned mark and edit in this activity is
     * written through it.
     */
    private BookDatabase cardDatabase;
    /**
     * Created in onCreate only after due cards are found; evalBtns needs it to grade a card.
     */
    private Scheduler scheduler;
    /**
     * Today's due cards in query order; evalBtns writes the graded card back at currentIndex so
     * that returning to it later shows its new state.
     */
    private List<LearningData> cards;

    /** Menu drawer and audio seek bars */
    private MenuDrawer menuDrawer;
    /**
     * Only one of the two seek bars is set, by orientation: this one in portrait, verticalSeekBar
     * in landscape.
     */
    private SeekBar seekBar;
    private VerticalSeekBar verticalSeekBar;

    /** Sound Management */
    private MediaPlayer player;
    /**
     * Audio file stream for the current card; it is closed right after the player has been given
     * its file descriptor.
     */
    private FileInputStream soundStream;
    /**
     * Runs progressTicker; pauseHandler below runs pauseTask to end a partial clip.
     */
    private Handler handler = new Handler();
    private Handler pauseHandler = new Handler();

    /**
     * Global card indices. remainingIds pairs with remainingBookIds and wrongIds pairs with
     * wrongBookIds by position, so every removal takes the same index out of both lists of a pair.
     */
    private ArrayList<Integer> remainingIds, todayIds, wrongIds;
    private ArrayList<Integer> remainingBookIds, wrongBookIds;
    private TextView remainingText, wrongText;

    /**
     * streak counts cards graded since the last reset, and at 7 or more nextCard brings back the
     * wrong card at wrongStreak. cycleCount counts those returns, and wrongCursor walks the wrong
     * list in the preference-driven mode. previousIndex and lastIndex record the furthest card
     * reached for animations, and returnIndex is the card to show again after the unit screen or
     * settings.
     */
    private int streak, grade, currentIndex, previousIndex, wrongStreak, lastIndex,
            wrongCursor, returnIndex, cycleCount;
    /**
     * Partial clip bounds in milliseconds, set by playSound before soundBar(null) reads them.
     */
    private int startPosition, stopTime;
    /**
     * needsSoundLoad is set each time a new card is shown, so the next play loads that card's
     * audio. jumpedFromList makes the next grade return to previousIndex instead of advancing.
     * reviewMode is true when only wrong cards are left, and wrapped marks the first pass to the
     * end in the preference-driven mode.
     */
    private boolean stopAtEnd, paused = false, needsSoundLoad = true, playerReleased = false,
            databaseReady = true, jumpedFromList = false, wrapped = false, reviewMode = false;

    /**
     * Moves the seek bar to the player position every 700 ms and reposts itself, so it runs until
     * its callbacks are removed from handler.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                updateSeekBars(true, -1, player.getCurrentPosition());
            }
            // Rebuilt so that the repost never meets a null handler.
            if (handler == null) handler = new Handler();
            handler.postDelayed(this, 700);
        }
    };

    /**
     * Ends a partial clip once its length has passed; an exception from a player that is already
     * released is ignored.
     */
    private Runnable pauseTask = new Runnable() {
        @Override
        public void run() {
            try {
                player.pause();
            } catch (Exception ignored) {}
        }
    };

    /**
     * Menu drawer attachment
     */
    private void attachBottomMenu(AppCompatActivity activity) {
        // Portrait layout: a bottom drawer opened by a bezel swipe that drags only the content;
        // the drawer's content view replaces the layout set in onCreate.
        menuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.BEHIND, Position.BOTTOM, MenuDrawer.MENU_DRAG_CONTENT);
        menuDrawer.setMenuView(R.layout.bottom_menu_content);
        menuDrawer.setContentView(R.layout.todays_cards);
        menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    }

    /**
     * Landscape layout: a right-side drawer that drags the whole window, with the same content
     * layout and bezel touch mode as the bottom one.
     */
    private void attachRightMenu(AppCompatActivity activity) {
        menuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.BEHIND, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
        menuDrawer.setMenuView(R.layout.right_menu_content);
        menuDrawer.setContentView(R.layout.todays_cards);
        menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    }

    /**
     * A value of -1 for max or progress leaves that value unchanged, so updateSeekBars(true,
     * duration, -1) sets only the maximum and updateSeekBars(true, -1, pos) moves only the thumb.
     * In landscape the vertical bar is used, otherwise the horizontal one; a null bar is skipped.
     */
    private void updateSeekBars(boolean enabled, int max, int progress) {

        if (AppUtils.isLandscape(this) && verticalSeekBar != null) {
            verticalSeekBar.setEnabled(enabled);
            if (progress != -1) verticalSeekBar.setProgress(progress);
            if (max != -1) verticalSeekBar.setMax(max);
        } else if (seekBar != null) {
            seekBar.setEnabled(enabled);
            if (progress != -1) seekBar.setProgress(progress);
            if (max != -1) seekBar.setMax(max);
        }
    }

    /**
     * Creation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the layout and drawer for the current orientation, checks the books, loads
        // today's cards, then wires audio, counters, seek bars and orientation, shows the first
        // card and finally shows either the update dialog or the rate dialog. Each failed check
        // finishes the activity and returns before anything after it runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todays_cards);

        /** Attach the menu drawer for the current orientation */
        if (AppUtils.isLandscape(this)) {
            attachRightMenu(this);
            verticalSeekBar = findViewById(R.id.vertical_seekBar);
            // The seek bar stays disabled until loadSound has prepared a sound.
            verticalSeekBar.setEnabled(false);
        }

        if (AppUtils.isPortrait(this)) {
            attachBottomMenu(this);
            seekBar = findViewById(R.id.seekBar1);
            seekBar.setEnabled(false);
        }

        /** Initialize Toolbar */
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar comes from the toolbar that was just set as the support action bar.
        assert actionBar != null;
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        userManager = new AppPreferences(getApplicationContext());
        cardDatabase = BookDatabase.getInstance(getApplicationContext());
        cards = new ArrayList<>();
        remainingIds = new ArrayList<>();
        todayIds = new ArrayList<>();
        wrongIds = new ArrayList<>();
        remainingBookIds = new ArrayList<>();
        wrongBookIds = new ArrayList<>();

        // checkBooksReady also sets databaseReady as a side effect, so it has to run before
        // databaseReady is read on the next line.
        boolean noBooks = !checkBooksReady();
        if (!databaseReady) {
            Toasty.error(getApplicationContext(), getString(R.string.database_needs_update), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (noBooks) {
            Toasty.error(getApplicationContext(), getString(R.string.no_database_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // loadTodayCards returns true only after showing the message and calling finish, so
        // returning here is enough.
        boolean noCardsToday = loadTodayCards();
        if (noCardsToday) return;

        // At the start every due card is still to do; remainingBookIds was filled in the same
        // order inside loadTodayCards.
        remainingIds.addAll(todayIds);
        scheduler = new SpacedScheduler();
        // Placeholder player so that soundBar and onStop have a player before the first card sound
        // is loaded; loadSound releases and replaces it.
        player = new MediaPlayer();

        // Locks the screen to the orientation the drawer and seek bar were chosen for.
        if (AppUtils.isPortrait(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (AppUtils.isLandscape(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        findViewById(R.id.sound_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundBar(v);
            }
        });

        remainingText = findViewById(R.id.today_remaining_cards);
        remainingText.setText(String.format(Locale.getDefault(), "%d", remainingIds.size()));
        wrongText = findViewById(R.id.today_wrong_cards);
        wrongText.setText(String.format(Locale.getDefault(), "%d", wrongIds.size()));

        // Seeks only on user drags, so the ticker's own setProgress calls do not seek the player
        // back to where it already is; a player in the wrong state is ignored.
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (player == null || !fromUser) return;
                try {
                    player.seekTo(progress);
                } catch (IllegalStateException ignored) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // no-op
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // no-op
            }
        };

        if (AppUtils.isLandscape(this)) {
            verticalSeekBar.setOnSeekBarChangeListener(seekListener);
        }
        if (AppUtils.isPortrait(this)) {
            seekBar.setOnSeekBarChangeListener(seekListener);
        }

        // prevent screen timeout
        if (toolbar != null) {
            // With no stored value the screen stays on.
            toolbar.setKeepScreenOn(prefs.getBoolean("djk20zxKksS", true));
        }

        // Orientation preference: 2 forces portrait, 1 forces landscape
        int orientation = prefs.getInt("NEzrh4wLh3tZ", 0);
        // Any other value, 0 included, keeps the orientation locked above.
        if (orientation == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (orientation == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        try {
            // cards is not empty here because loadTodayCards returned false; any failure while
            // showing the first card is reported by a toast.
            showCard(null, cards.get(0), false);
        } catch (Exception e) {
            Toasty.error(getApplicationContext(), getString(R.string.next_error), Toast.LENGTH_LONG).show();
        }

        String rateDialogTag = "Rate-dialog";
        // The update dialog uses request code 18 and the rate dialog 49. Button presses come back
        // through onPositiveButtonClicked, onNegativeButtonClicked and onNeutralButtonClicked by those codes.
        if (prefs.getInt("h4Dhu1dKwsVL", 0) == 1) {
            // The update dialog can be left only through its buttons, because back and outside
            // touches are disabled.
            SimpleDialogFragment.SimpleDialogBuilder dialog = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
            dialog.setTitle(R.string.new_update)
                    .setMessage(getResources().getString(R.string.update_app))
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .setPositiveButtonText(R.string.pr_update)
                    .setNeutralButtonText(R.string.open_site)
                    .setNegativeButtonText(R.string.pr_close)
                    .setExtras(new Bundle())
                    .setRequestCode(18)
                    .setFontPath("Fonts4000/koodak.otf")
                    .setTag("new_update")
                    .show();
        } else {
            // A rate dialog kept in the fragment manager is attached again instead of being
            // created a second time.
            DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(rateDialogTag);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().attach(fragment).commit();
            } else if (RateThisApp.shouldShowRateDialog()) {
                SimpleDialogFragment.SimpleDialogBuilder dialog = SimpleDialogFragment.createBuilder(getApplicationContext(), getSupportFragmentManager());
                dialog.setTitle(R.string.rate_dialog_title)
                        .setMessage(R.string.rate_dialog_message)
                        .setPositiveButtonText(R.string.pr_rate)
                        .setNegativeButtonText(R.string.pr_later)
                        .setNeutralButtonText(R.string.pr_dont_show)
                        .setFontPath("Fonts4000/koodak.otf")
                        .setExtras(new Bundle())
                        .setTag(rateDialogTag)
                        .setRequestCode(49)
                        .show();
            }
        }
    }

    /**
     * Replaces the card fragment in the container and commits; commit only schedules the change,
     * so the fragment is notified from a post on the toolbar's message queue, which runs after the
     * scheduled replacement.
     */
    private void showCard(FragmentTransaction transaction, LearningData singleCard, boolean visible) {
        // A null transaction means the card appears without a slide animation, as for the first
        // card and for returns from other screens.
        if (transaction == null) transaction = getSupportFragmentManager().beginTransaction();
        final WordFragment fragment = buildWordFragment(singleCard);
        transaction.replace(R.id.today_fragment, fragment).commit();
        if (toolbar != null) {
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        fragment.notifyCardSelected();
                    }
                }
            });
        }
    }

    /**
     * Checks only the books whose entry in the per-book count of unlearned words is non-zero;
     * entry i stands for book i + 1, so a non-zero count at i = 2 checks the flag at index 3 and
     * the rows of "Book3". Book1 rows are always checked. The result is true when every checked
     * flag is "1", and databaseReady ends true only if every checked book has enough rows.
     */
    private boolean checkBooksReady() {

        int[] numOfRemainderWords = cardDatabase.countUnlearnedPerBook();
        String[] downloadFlags = SoundData.getInstance(getApplicationContext()).gab();
        databaseReady = DatabaseHelper.hasEnoughRows(this, "Book1");
        boolean allDownloaded = true;
        for (int i = 1; i < 6; i++) {
            if (numOfRemainderWords[i] != 0) {
                allDownloaded &= downloadFlags[i + 1].equals("1");
                databaseReady &= DatabaseHelper.hasEnoughRows(getApplicationContext(), "Book" + (i + 1));
            }
        }
        return allDownloaded;
    }

    /**
     * Moves the seek bar once right away, then the ticker keeps updating it every 700 ms.
     */
    private void startProgressTicker() {
        if (player != null) {
            updateSeekBars(true, -1, player.getCurrentPosition());
        }
        if (handler == null) handler = new Handler();
        handler.postDelayed(progressTicker, 700);
    }

    /**
     * Drops pending runs of a runnable; a null handler is replaced so the call never fails.
     */
    private static void removeCallbackSafely(Handler handler, Runnable runnable) {
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(runnable);
    }

    /**
     * Replaces the player with a fresh one for the card's audio. Words come 20 to a unit, so the
     * file number inside the unit is 1-based: word 47 in unit 3 gives 47 - 40 = 7. When no file is
     * found, the flags needsSoundLoad and playerReleased stay as they were, which is how callers
     * tell that nothing was loaded. An IOException goes up to soundBar.
     */
    private void loadSound(LearningData nextCard, int unitNumber) throws IOException {
        player.release();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When playback finishes, the progress updates stop.
                removeCallbackSafely(handler, progressTicker);
            }
        });
        soundStream = AudioFiles.openAudioStream(this, nextCard.getBookId(), unitNumber, nextCard.getWordId() - ((unitNumber - 1) * 20), false);
        if (soundStream == null) {
            updateSeekBars(false, -1, -1);
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, getResources().getString(R.string.no_sound), CroutonStyle.ALERT, R.id.crouton_viewg)
                    .setConfiguration(CroutonAnimation.DEFAULT)
                    .show();
        } else {
            player.setDataSource(soundStream.getFD());
            soundStream.close();
            // prepare works synchronously, so the duration is known right after and becomes the
            // seek bar maximum.
            player.prepare();
            updateSeekBars(true, player.getDuration(), -1);
            paused = false;
            needsSoundLoad = false;
            playerReleased = false;
        }
    }

    /**
     * All playback goes through here. A null view means a partial clip asked for by playSound;
     * otherwise the view id picks play, pause or stop. The unit number uses 20 words per unit:
     * word 47 gives ((47 - 1) / 20) + 1 = 3. Every exception ends with an alert crouton instead of
     * escaping.
     */
    public void soundBar(View v) {

        try {
            LearningData nextCard = cards.get(currentIndex);
            int unitNumber = ((nextCard.getWordId() - 1) / 20) + 1;
            // With no usable player, a fresh one is built on the default audio.
            if (player == null || playerReleased) {
                player = new MediaPlayer();
                soundStream = AudioFiles.openDefaultAudio(this);
                if (soundStream != null) {
                    player.setDataSource(soundStream.getFD());
                    soundStream.close();
                    player.prepare();
                }
                // Set even after the default audio is prepared, so the branches below always load
                // the card's own sound before playing.
                playerReleased = true;
            }
            // Partial clip: playback runs from startPosition, and unless stopAtEnd is set,
            // pauseTask stops it after stopTime - startPosition ms; for example 1200 and 3500
            // pause it after 2300 ms. The seek bar stays disabled at 0 and no ticker runs for a
            // clip.
            if (v == null) {
                removeCallbackSafely(handler, progressTicker);
                if (player.isPlaying()) {
                    player.pause();
                }
                if (needsSoundLoad || playerReleased) {
                    loadSound(nextCard, unitNumber);
                    // No sound file: the message shows and nothing plays.
                    if (needsSoundLoad || playerReleased) return;
                }
                updateSeekBars(false, -1, 0);
                // Drops an earlier clip's pending pause so that it cannot cut this clip short.
                removeCallbackSafely(pauseHandler, pauseTask);
                player.seekTo(startPosition);
                player.start();
                if (!stopAtEnd) {
                    if (pauseHandler == null) pauseHandler = new Handler();
                    pauseHandler.postDelayed(pauseTask, stopTime - startPosition);
                }

            } else {
                switch (v.getId()) {
                    case R.id.sound_play:
                        // Resumes where playback paused, but only if the sound still belongs to
                        // the card being shown.
                        if (paused && !needsSoundLoad) {
                            player.start();
                            paused = false;
                            startProgressTicker();
                            break;
                        }
                        if (player.isPlaying()) {
                            player.pause();
                        }
                        // A full play also drops a pending clip pause so that the clip timer
                        // cannot stop it.
                        removeCallbackSafely(pauseHandler, pauseTask);
                        if (needsSoundLoad || playerReleased) {
                            loadSound(nextCard, unitNumber);
                            if (needsSoundLoad || playerReleased) return;
                        }
                        player.seekTo(0);
                        player.start();
                        startProgressTicker();
                        break;
                    // Pause only acts on a playing sound, and the paused flag is what lets the
                    // play button resume.
                    case R.id.sound_pause:
                        if (player.isPlaying()) {
                            player.pause();
                            paused = true;
                            removeCallbackSafely(handler, progressTicker);
                        }
                        break;
                    // Stop releases the player instead of stopping it, and playerReleased makes
                    // the next play load the sound again from the start.
                    case R.id.sound_stop:
                        // Runs before the release so that no progress update reaches a released
                        // player.
                        handler.removeCallbacks(progressTicker);
                        if (player.isPlaying() || paused) {
                            player.release();
                            paused = false;
                            playerReleased = true;
                        }
                        updateSeekBars(false, -1, 0);
                        break;
                }
            }
        } catch (IllegalStateException e) {
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.close_try_again, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
        } catch (IOException iex) {
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.sound_file_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
        } catch (Exception gex) {
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.close_try_again, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent entryData) {
        super.onActivityResult(requestCode, resultCode, entryData);
        switch (requestCode) {
            case 523:
            case 451:
                showCard(null, cards.get(returnIndex), false);
                break;
        }
    }

    /**
     * Opens or closes the drawer; the view argument is not used.
     */
    public void handleBtn(View v) {
        menuDrawer.toggleMenu();
    }

    /**
     * Loads the due cards and rebuilds todayIds and remainingBookIds in the same order as cards.
     * It also clears the wrong lists and the position indices. remainingIds is left alone, so
     * callers refill it from todayIds. With no due cards it closes the cursor, shows a message,
     * calls finish and returns true.
     */
    private boolean loadTodayCards() {
        Cursor cursor = cardDatabase.queryDueCards(this);
            // Both lists are cleared first because this also runs in the middle of a session, from
            // nextCard.
            todayIds.clear();
        remainingBookIds.clear();
        if (cursor.getCount() == 0) {
            cursor.close();
            Toasty.error(getApplicationContext(), getString(R.string.no_card_today), Toast.LENGTH_LONG).show();
            finish();
            return true;
        }
        setCards(BookDatabase.cursorToCards(cursor));
        for (LearningData c : cards) {
            todayIds.add(c.getGlobalIndex());
            remainingBookIds.add(c.getBookId());
        }
        wrongIds.clear();
        wrongBookIds.clear();
        currentIndex = 0;
        previousIndex = 0;
        cursor.close();
        return false;
    }

    /**
     * Word Fragment
     */
    private void setCards(List<LearningData> cards) {
        // Replaces the list reference, so the old list is no longer used from here on.
        this.cards = cards;
    }

    @Override
    public void evalBtns(View v) {
        LearningData card = cards.get(currentIndex);
        switch (v.getId()) {
            case R.id.word_btn_very_hard:
                grade = 2;
                break;
            case R.id.word_btn_hard:
                grade = 3;
                break;
            case R.id.word_btn_easy:
                grade = 4;
                break;
            case R.id.word_btn_very_easy:
                grade = 5;
                break;
            case R.id.word_btn_didnt_know:
                grade = 0;
                break;
            case R.id.menu_learned:
                // Status 1 marks the card as learned before it is saved.
                card.setStatus(1);
                cardDatabase.saveCard(card);
                // The same position is removed from the id list and the book list so the two stay
                // paired.
                if (remainingIds.contains(card.getGlobalIndex())) {
                    int index = remainingIds.indexOf(card.getGlobalIndex());
                    remainingIds.remove(index);
                    remainingBookIds.remove(index);
                }
                ++streak;
                // A learned card leaves the wrong list; wrongCursor steps back so it stays inside
                // the shorter list, for example from 2 to 1 when three wrong cards become two.
                if (wrongIds.contains(card.getGlobalIndex())) {
                    int index = wrongIds.indexOf(card.getGlobalIndex());
                    wrongIds.remove(index);
                    wrongBookIds.remove(index);
                    streak = 0;
                    wrongStreak = 0;
                    if (wrongCursor != 0) --wrongCursor;
                }

                remainingText.setText(String.valueOf(remainingIds.size()));
                wrongText.setText(String.valueOf(wrongIds.size()));

                // Releases audio that is still playing, so it does not run on into the next card.
                try {
                    if (player != null && player.isPlaying()) {
                        player.release();
                        paused = false;
                        playerReleased = true;
                    }
                    handler.removeCallbacks(progressTicker);
                    updateSeekBars(false, -1, 0);
                } catch (Exception ignored) {
                    // no-op
                }
                Crouton.clearCroutonsForActivity(this);
                Crouton.makeText(this, R.string.card_learned, CroutonStyle.CONFIRM).setConfiguration(CroutonAnimation.BRIEF).show();

                // With no remaining and no wrong cards the session is over.
                if (wrongIds.size() == 0 && remainingIds.size() == 0) finish();
                else {
                    try {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // After a jump from a list, the next card is the one at previousIndex, the
                        // furthest card reached; otherwise reviewMode is recomputed before
                        // nextCard so that it picks by the new mode.
                        if (!jumpedFromList) {
                            reviewMode = (remainingIds.size() == 0) && (wrongIds.size() != 0);
                            card = nextCard();
                            setSlideAnimation(transaction);
                        } else {
                            setDirectionAnimation(transaction, currentIndex, previousIndex);
                            currentIndex = previousIndex;
                            card = cards.get(currentIndex);
                        }
                        jumpedFromList = false;
                        // The new card's sound has not been loaded yet.
                        needsSoundLoad = true;

                        showCard(transaction, card, false);
                    } catch (Exception e) {
                        AppLogger.log(e);
                        Crouton.clearCroutonsForActivity(this);
                        Crouton.makeText(this, R.string.next_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
                    }
                }
                return;
        }

        WordFragment current = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.today_fragment);
        // For a card marked as not known, the fragment first applies its card state and loads this
        // card's stored schedule from the database, and then the card is scheduled below.
        if (current != null && grade == 0) {
            current.applyCardState();
            current.loadCardSchedule(cardDatabase, card.getBookId(), card.getWordId());
        }

        // The scheduler returns the updated card. Once its interval in days reaches the stored
        // threshold, which is 80 when unset, the card is marked learned with status 1.
        card = scheduler.schedule(card, grade, false);
        if ((int)card.getIntervalDays() >= prefs.getInt("8XNljcFcfeY", 80))
            card.setStatus(1);
        cardDatabase.saveCard(card);
        // The scheduler's mastered result decides both the stats row written here and whether the
        // card joins or leaves the wrong list below.
        boolean mastered = scheduler.isMastered(card);
        cardDatabase.saveCardStats(card.getWordId(), card.getBookId(), mastered ? 1 : 0);

        cards.set(currentIndex, card);

        // A graded card is no longer among the remaining ones, whatever its grade.
        if (remainingIds.contains(card.getGlobalIndex())) {
            int index = remainingIds.indexOf(card.getGlobalIndex());
            remainingIds.remove(index);
            remainingBookIds.remove(index);
        }

        ++streak;

        // A card that is not mastered either joins the wrong list or, if it is already there,
        // moves wrongStreak on to the next wrong card. Outside review, fewer than 4 wrong cards or
        // 3 wrong cards in a row reset the counters so that new cards come back. In review,
        // wrongStreak wraps at the list size: with 2 wrong cards it goes 0, 1, 0, so the two cards
        // alternate.
        if (!scheduler.isMastered(card)) {
            if (wrongIds.contains(card.getGlobalIndex())) {
                if (wrongIds.size() < 4 && !reviewMode) {
                    streak = 0;
                    wrongStreak = 0;
                    cycleCount = 0;
                } else {
                    lastIndex = currentIndex;
                    ++wrongStreak;
                    if (wrongStreak >= 3 && !reviewMode) {
                        streak = 0;
                        wrongStreak = 0;
                        cycleCount = 0;
                    } else if (reviewMode && wrongStreak >= wrongIds.size()){
                        wrongStreak = 0;
                        cycleCount = 0;
                    }
                }
            } else {
                wrongIds.add(card.getGlobalIndex());
                wrongBookIds.add(card.getBookId());
                // The first wrong card resets streak, so 7 more cards are graded before nextCard
                // brings it back.
                if (wrongIds.size() == 1) streak = 0;
            }
        }

        // A wrong card that is now mastered leaves the wrong list, and wrongCursor steps back with
        // it. Outside review, fewer than 6 left resets the counters; otherwise wrongStreak wraps
        // so that wrongIds.get(wrongStreak) stays in range, for example 2 becomes 0 when the list
        // drops to 2.
        if (scheduler.isMastered(card) && wrongIds.contains(card.getGlobalIndex())) {
            int index = wrongIds.indexOf(card.getGlobalIndex());
            wrongIds.remove(index);
            wrongBookIds.remove(index);
            if (wrongCursor != 0) --wrongCursor;
            if (wrongIds.size() < 6 && !reviewMode) {
                wrongStreak = 0;
                streak = 0;
                cycleCount = 0;
            } else {
                lastIndex = currentIndex;
                if (wrongStreak >= wrongIds.size()) wrongStreak = 0;
            }
        }

        // After 4 returns to wrong cards outside review, the session goes back to new cards.
        if (cycleCount >= 4 && !reviewMode) {
            streak = 0;
            cycleCount = 0;
            wrongStreak = 0;
        }
        // With 7 or more wrong cards, streak starts from at least 3, so only 4 more graded cards
        // pass before nextCard returns to the wrong list at streak 7.
        if (wrongIds.size() >= 7 && streak < 3) streak = 3;

        remainingText.setText(String.valueOf(remainingIds.size()));
        wrongText.setText(String.valueOf(wrongIds.size()));

        try {
            // As on the learned path, audio still playing is released and the seek bar is reset
            // before the next card.
            if (player != null && player.isPlaying()) {
                player.release();
                paused = false;
                playerReleased = true;
            }
            handler.removeCallbacks(progressTicker);
            updateSeekBars(false, -1, 0);
        } catch (Exception ignored) {
            // no-op
        }

        // The session ends when both lists are empty; otherwise the next card is chosen as on the
        // learned path.
        if (wrongIds.size() == 0 && remainingIds.size() == 0) finish();
        else {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (!jumpedFromList) {
                    reviewMode = (remainingIds.size() == 0) && (wrongIds.size() != 0);
                    card = nextCard();
                    setSlideAnimation(transaction);
                } else {
                    setDirectionAnimation(transaction, currentIndex, previousIndex);
                    currentIndex = previousIndex;
                    card = cards.get(currentIndex);
                }
                jumpedFromList = false;
                needsSoundLoad = true;

                showCard(transaction, card, false);
            } catch (Exception e) {
                AppUtils.logException(e);
                Crouton.clearCroutonsForActivity(this);
                Crouton.makeText(this, R.string.next_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
            }
        }
    }

    /**
     * Chooses the next card position by one of three modes. With the boolean preference on, it
     * walks forward, notes the first pass to the end in wrapped and wraps later, and once wrapped
     * takes wrong cards in turn through wrongCursor. With wrong cards present and streak at 7 or
     * more, it takes the wrong card at wrongStreak. Otherwise it advances in order, taking wrong
     * cards in review mode and at the end of the list. It returns null when a reload finds no due
     * cards, after finish has been called.
     */
    private LearningData nextCard() {

        if (prefs.getBoolean("Jv9fLfFCg0VQ", false)) {

            // The first time the last card is reached only wrapped is set and the index stays on
            // the last card; later calls wrap to 0.
            if (currentIndex < cards.size() - 1) currentIndex++;
            else {
                if (!wrapped && currentIndex == cards.size() - 1) {
                    wrapped = true;
                } else currentIndex = 0;
            }
            // Records the furthest sequential position for later animations and for returning
            // after a jump.
            lastIndex = previousIndex = currentIndex;
            if (wrapped && wrongIds.size() != 0) {
                int realIndex = wrongIds.get(wrongCursor);
                // todayIds turns the wrong card's global index into its position in cards.
                currentIndex = todayIds.indexOf(realIndex);
                ++wrongCursor;
                // wrongCursor goes round the wrong list: with 3 wrong cards it takes 0, 1, 2, 0.
                if (wrongCursor == wrongIds.size()) wrongCursor = 0;
            }
        } else if (wrongIds.size() != 0 && streak >= 7) {
            // Each return to a wrong card counts toward the limit of 4 that evalBtns checks.
            ++cycleCount;
            int realIndex = wrongIds.get(wrongStreak);
            currentIndex = todayIds.indexOf(realIndex);
        } else {
            if (currentIndex < cards.size() - 1) {
                currentIndex++;
                if (reviewMode) {
                    int realIndex = wrongIds.get(wrongStreak);
                    currentIndex = todayIds.indexOf(realIndex);
                }
                else if (previousIndex >= currentIndex) {
                    currentIndex = previousIndex + 1;
                }
                // In review mode the furthest position is kept, so visiting wrong cards does not
                // move it.
                if (!reviewMode) lastIndex = previousIndex = currentIndex;
            } else {
                if (wrongIds.size() == 0) {
                    // At the end of the list with no wrong cards, the due cards are loaded again
                    // and the session goes on with them from the start.
                    boolean noCardsNow = loadTodayCards();
                    if (noCardsNow) return null;
                    // As at the start, every reloaded card is still to do, in remainingBookIds' order.
                    remainingIds.clear();
                    remainingIds.addAll(todayIds);
                    remainingText.setText(String.valueOf(remainingIds.size()));
                    currentIndex = 0;
                } else {
                    int realIndex = wrongIds.get(wrongStreak);
                    currentIndex = todayIds.indexOf(realIndex);
                }
            }
        }
        return cards.get(currentIndex);
    }

    private static WordFragment buildWordFragment(LearningData card) {
        // The fragment takes a 0-based word index inside the unit: word 47 is in unit 3 at index
        // 47 - 40 - 1 = 6.
        int unitNumber = ((card.getWordId() - 1) / 20) + 1;
        return WordFragment.newInstance(card.getWordId() - ((unitNumber - 1) * 20) - 1, unitNumber, card.getBookId(), card.getGrade(), false, false);
    }

    private void setSlideAnimation(FragmentTransaction transaction) {
        // Slides backward when the new position is before previousIndex and not past lastIndex, as
        // when a wrong card earlier in the list comes back; every other move slides forward.
        if ((previousIndex > currentIndex) && (currentIndex <= lastIndex)) {
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
        } else transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Slides in the direction of travel from one card index to another.
     */
    private static void setDirectionAnimation(FragmentTransaction transaction, int fromIndex, int toIndex) {
        // Equal indices count as forward.
        if (fromIndex <= toIndex)
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        else
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Buttons
     */
    public void remainList(View view) {

        if (remainingIds.size() != 0) {
            Bundle arguments = new Bundle();
            arguments.putIntegerArrayList("entries", remainingIds);
            arguments.putIntegerArrayList("books", remainingBookIds);
            arguments.putString("title", getResources().getString(R.string.remain_words));
            WordsListDialog.newInstance(this, arguments, 0);
        } else {
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.empty_list, CroutonStyle.INFO, R.id.crouton_viewg)
                    .setConfiguration(CroutonAnimation.BRIEF)
                    .show();
        }
    }

    public void wrongList(View view) {

        if (wrongIds.size() != 0) {
            Bundle arguments = new Bundle();
            arguments.putIntegerArrayList("entries", wrongIds);
            arguments.putIntegerArrayList("books", wrongBookIds);
            arguments.putString("title", getResources().getString(R.string.review_words));
            WordsListDialog.newInstance(this, arguments, 1);
        } else {
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.empty_list, CroutonStyle.INFO, R.id.crouton_viewg)
                    .setConfiguration(CroutonAnimation.BRIEF)
                    .show();
        }
    }

    /**
     * List Items
     */
    @Override
    public void onWordSelected(int index, int dialogId) {

        jumpedFromList = true;
        int oldIndex = currentIndex;
        switch (dialogId) {
            case 0:
                int remainIndex = remainingIds.get(index);
                currentIndex = todayIds.indexOf(remainIndex);
                break;
            case 1:
                int wrongIndex = wrongIds.get(index);
                currentIndex = todayIds.indexOf(wrongIndex);
                break;
        }
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            LearningData newCard = cards.get(currentIndex);

            setDirectionAnimation(transaction, oldIndex, currentIndex);

            needsSoundLoad = true;

            showCard(transaction, newCard, false);
        } catch (Exception e) {
            AppLogger.log(e);
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.next_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
        }
    }

    public void learnedBtn(View view) {
        // Opens the learned confirmation dialog from the unit screen through this activity's
        // fragment manager.
        UnitActivity.showLearnedDialog(this, getSupportFragmentManager());
    }

    @Override
    public void playSound(boolean isChecked, boolean playFullContent, int startTime, int endTime) {

        if (isChecked) {
            View v = new View(this);
            v.setId(R.id.sound_play);
            soundBar(v);
        } else {
            stopAtEnd = playFullContent;
            startPosition = startTime;
            stopTime = endTime;
            soundBar(null);
        }
    }

    @Override
    public void stopSound() {
        View v = new View(this);
        v.setId(R.id.sound_stop);
        soundBar(v);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (toolbar != null && prefs != null)
            toolbar.setKeepScreenOn(prefs.getBoolean("djk20zxKksS", true));
    }

    @Override
    protected void onStop() {
        if (player != null) player.release();
        handler.removeCallbacks(progressTicker);
        playerReleased = true;
        paused = false;
        try {
            Cursor cursor = cardDatabase.queryDueCards(this);
            int dueCount = cursor.getCount();
            cursor.close();
            ShortcutBadger.applyCount(getApplicationContext(), dueCount);
            AppUtils.updateWidgetBadge(this, dueCount);
        } catch (Exception e) {
            AppLogger.log(e);
        }

        if (toolbar != null) {
            toolbar.setKeepScreenOn(false);
        }

        super.onStop();
    }

    @Override
    public boolean onSearchRequested() {
        Intent searchIntent = new Intent(this, SearchActivity.class);
        searchIntent.putExtra("view", true);
        startActivity(searchIntent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
        return false;
    }

    @Override
    public void onBackPressed() {
        // Plays the backward transition after the activity is popped.
        super.onBackPressed();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    /**
     * Creating options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.today, menu);
            // Configure the search info
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                final EditText text = (EditText) searchView.findViewById(R.id.search_src_text);
                text.setHighlightColor(getResources().getColor(R.color.textHighlight));
                try {
                    Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    cursorDrawableRes.setAccessible(true);
                    cursorDrawableRes.set(text, 0);
                } catch (Exception ignored) {
                }
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }
            }
        } catch (Resources.NotFoundException ex) {
            AppLogger.log(ex);
        }
        return true;
    }

    /**
     * Menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_learned:
                View v = new View(this);
                v.setId(R.id.menu_learned);
                evalBtns(v);
                break;
            case R.id.menu_search:
                searchView.setIconified(false);
                return true;

            case R.id.menu_delete:
                Resources res = getResources();

                Bundle extras = new Bundle();
                SimpleDialogFragment.SimpleDialogBuilder dialog = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
                dialog.setTitle(R.string.delete_card_title)
                        .setMessage(res.getString(R.string.delete_card_message) + "\n" + res.getString(R.string.delete_card_message2))
                        .setFontPath("Fonts4000/koodak.otf")
                        .setPositiveButtonText(R.string.pr_yes)
                        .setNegativeButtonText(R.string.pr_no)
                        .setRequestCode(82)
                        .setExtras(extras)
                        .setTag("delete-card")
                        .show();
                break;
            case R.id.menu_go:
                try {
                    returnIndex = currentIndex;
                    LearningData currentCard = cards.get(currentIndex);

                    // Same unit and in-unit index arithmetic as buildWordFragment, 20 words per
                    // unit.
                    int unitId = ((currentCard.getWordId() - 1) / 20) + 1;
                    Intent intent = new Intent();
                    intent.putExtra("search", true);
                    intent.putExtra("book_num", currentCard.getBookId());
                    intent.putExtra("unit_id", unitId);
                    intent.putExtra("word_id", currentCard.getWordId() - ((unitId - 1) * 20) - 1);
                    intent.setClass(this, UnitActivity.class);
                    startActivityForResult(intent, 451);
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                } catch (Exception ex) {
                    AppLogger.log(ex);
                    Crouton.clearCroutonsForActivity(this);
                    Crouton.makeText(this, R.string.open_failed, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
                }
                break;
            case R.id.menu_setting:
                returnIndex = currentIndex;
                startActivityForResult(new Intent(this, PreferencesActivity.class), 523);
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                break;
            case R.id.menu_help:
                AppUtils.openHelpScreen(this);
                break;
            case R.id.menu_edit:
                // Returning false leaves this item to the fragments' menu handlers.
                return false;
            case R.id.menu_rate:
                try {
                    // Tries the store link first; if no app can open it, startActivity throws and
                    // the app market address is opened instead.
                    startActivity(new Intent(Intent.ACTION_EDIT,
                            Uri.parse(getResources().getString(R.string.market_link))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.app_market_address))));
                }
                break;
            case R.id.menu_download_img:
                return false;
            case R.id.menu_about_us:
                Intent info = new Intent(this, AboutActivity.class);
                startActivity(info);
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                break;
            case android.R.id.home:
                // Goes up to the parent activity and plays the backward transition.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.open_main, R.anim.close_next);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Simple Dialog Fragment Listener
     */

    /** Positive button, dispatched by the dialog's request code */
    @Override
    public void onPositiveButtonClicked(Bundle arguments) {
        int requestCode = arguments.getInt("request_code");
        switch (requestCode) {
            case 18:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.market_link))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.app_market_address))));
                }
                finish();
                break;
            case 49:
                try {
                    startActivity(new Intent(Intent.ACTION_EDIT,
                            Uri.parse(getResources().getString(R.string.market_link))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.app_market_address))));
                }
                RateThisApp.setOptOut(this, true);
                reportRated(true);
                break;
            case 82:
                LearningData card = cards.get(currentIndex);
                // The card is removed from the database and from every list it is in, with the
                // counters updated.
                cardDatabase.deleteCard(card);
                if (remainingIds.contains(card.getGlobalIndex())) {
                    int index = remainingIds.indexOf(card.getGlobalIndex());
                    remainingIds.remove(index);
                    remainingBookIds.remove(index);
                    remainingText.setText(String.format(Locale.getDefault(), "%d", remainingIds.size()));
                }
                if (wrongIds.contains(card.getGlobalIndex())) {
                    int index = wrongIds.indexOf(card.getGlobalIndex());
                    wrongIds.remove(index);
                    wrongBookIds.remove(index);
                    // As in evalBtns, the wrong card pointers stay inside the shortened list.
                    if (wrongCursor != 0) --wrongCursor;
                    // Wraps wrongStreak so that nextCard can still read wrongIds at that position.
                    if (wrongStreak >= wrongIds.size()) wrongStreak = 0;
                    wrongText.setText(String.format(Locale.getDefault(), "%d", wrongIds.size()));
                }

                if (wrongIds.size() == 0 && remainingIds.size() == 0) finish();
                else {
                    try {
                        LearningData newCard;
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // The deleted card's position is left behind by picking the next card, as
                        // after a grade.
                        newCard = nextCard();
                        setSlideAnimation(transaction);
                        needsSoundLoad = true;

                        showCard(transaction, newCard, false);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Crouton.clearCroutonsForActivity(this);
                        Crouton.makeText(this, R.string.next_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
                    }
                }
                break;
            case 86:
                prefs.edit().putBoolean("lks8WiXv9SD2n", false).apply();
                break;
            case 19:
                View v = new View(this);
                v.setId(R.id.menu_learned);
                evalBtns(v);
                break;
        }
    }

    /** Negative button */
    @Override
    public void onNegativeButtonClicked(Bundle arguments) {
        int requestCode = arguments.getInt("request_code");
        if (requestCode == 49) {
            RateThisApp.clearSharedPreferences(this);
        } else if (requestCode == 18) {
            Intent exit = new Intent(getApplicationContext(), MainActivity.class);
            exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            exit.putExtra("Exit", true);
            startActivity(exit);
            overridePendingTransition(R.anim.fade_in, R.anim.close_app);
            finish();
        }
    }

    /** Neutral button */
    @Override
    public void onNeutralButtonClicked(Bundle arguments) {
        int requestCode = arguments.getInt("request_code");
        if (requestCode == 49) {
            RateThisApp.setOptOut(this, true);
            reportRated(false);
        } else if (requestCode == 18) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.app_market_address))));
            } catch (Exception ex) {
                AppLogger.log(ex);
            }
            finish();
        }
    }

    /**
     * Logs an AppRated analytics event carrying the account uid, or the installation id when no
     * account is signed in, and whether the user rated; any failure is only logged.
     */
    private void reportRated(boolean hasRated) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            User account = userManager.getAccount();
            Bundle params = new Bundle();
            String userId = InstallationId.getInstallationId(getApplicationContext());
            params.putString("UserID", (account != null) ? account.getUid() : userId);
            params.putBoolean("Rated", hasRated);
            firebaseAnalytics.logEvent("AppRated", params);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /** Dialog cancelled, identified by its request code */
    @Override
    public void onCancelled(int dialogId) {
        if (dialogId == 49) {
            RateThisApp.clearSharedPreferences(this);
        } else if (dialogId == 18) {
            Intent exit = new Intent(getApplicationContext(), MainActivity.class);
            exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            exit.putExtra("Exit", true);
            startActivity(exit);
            overridePendingTransition(R.anim.fade_in, R.anim.close_app);
            finish();
        }
    }

    @Override
    public void onWordSubmitted(int entryIndex, EditedWord editedWord) {
        cardDatabase.saveEditedCard(entryIndex, editedWord);
        final WordFragment fragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.today_fragment);
        if (fragment != null)
            fragment.showWordData(editedWord);
    }

    @Override
    public void onWordDeleted(int entryIndex) {
        cardDatabase.deleteEditedCard(entryIndex);
        final WordFragment fragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.today_fragment);
        if (fragment != null) {
            fragment.refreshWordData();
        }
    }

    @Override
    public void onScrollTouched(boolean isTouched) {

    }

    @Override
    public void onWordsLoaded() {

    }
}
