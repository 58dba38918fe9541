/*
 * Hosts one unit in a two-page pager and coordinates its fragments, its sound, its grading and the
 * background player. The starting or new intent picks the book, unit and word: loadUnit builds the
 * pages, and reloadUnit clears them before a switch. Short word sounds play through a MediaPlayer
 * owned here, which is released on a word change, a new request or onStop. Longer playback is
 * handed to MusicService: the activity binds first and calls startMusic once connected, holding
 * the request in between, while audioReceiver follows the service's broadcasts and can switch the
 * unit or the word shown.
 */
package com.dordario.eew.view.unit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.ResponseCallback;
import com.dordario.eew.network.request.WordRequest;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.scheduling.Scheduler;
import com.dordario.eew.scheduling.SpacedScheduler;
import com.dordario.eew.scheduling.TimeUtil;
import com.dordario.eew.util.AudioFiles;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.unit.music.MusicService;
import com.dordario.eew.view.unit.music.MusicServiceController;

import java.io.FileInputStream;
import java.util.Date;

import app.logging.AppLogger;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * The unit screen: a pager with the unit's words (UnitFragment) and its reading (ReadingFragment).
 * On one pane the chosen word shows over the list. It plays the word parts its cards ask for,
 * schedules graded cards, saves edits, sends reports and drives MusicService, following what the
 * service reports.
 */
public class UnitActivity extends BaseActivity implements UnitFragment.PageChangeListener,
        WordListFragment.WordSelectionListener, WordFragment.WordFragInterface,
        ReadingFragment.ReadingInterface, EditWordDialog.EditWordListener,
        ReportWordDialog.ReportListener, PlayPronounceDialog.PlayPronounceListener {

    // MusicService's modes: the unit's reading, one word, the unit's words, the book's readings.
    private static final int MODE_UNIT_READING = 0;
    private static final int MODE_SINGLE = 1;
    private static final int MODE_LIBRARY = 2;
    private static final int MODE_READING = 3;

    /** The time after a sent report before WordFragment offers another one. */
    private static final long REPORT_INTERVAL = 60 * 60 * 1000;

    /**
     * wordId is the word's position in the unit, counted from 0; sound files and card indexes use
     * wordId + 1.
     */
    private int bookNum, unitId, wordId;
    /** Opens the next word chosen on one pane with its answer shown (search, statistics). */
    private boolean revealNextWord;
    /**
     * twoPane comes from a resource and decides how words are shown; readingEditing decides which
     * reading items the menu offers.
     */
    private boolean twoPane, readingEditing;
    private ViewPager pager;
    private ProgressBar audioProgress;
    private BookDatabase cardDatabase;
    private SharedPreferences prefs;
    private final Scheduler scheduler = new SpacedScheduler();

    /**
     * At most one player exists at a time, and stopSound releases it and sets it to null.
     */
    private MediaPlayer player;
    private final Handler handler = new Handler();
    /**
     * Posted by playSound to end a selection; stopSound removes it, so a pause never reaches a
     * later sound.
     */
    private final Runnable pauseTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) player.pause();
        }
    };

    private final MusicServiceController musicController = new MusicServiceController();
    /** True from bindService until the connection is given up. */
    private boolean musicBinding;
    /**
     * The play request made before the service connected. A second request made before connection
     * replaces the first, so the last one plays.
     */
    private int[] pendingSettings;
    private int pendingType;

    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            musicController.service = ((MusicService.MusicBinder) binder).getService();
            musicController.bound = true;
            // Plays the held request once and clears it, so a later reconnection does not replay
            // it.
            if (pendingSettings != null) {
                startMusic(pendingSettings, pendingType);
                pendingSettings = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicController.bound = false;
            musicController.service = null;
        }
    };

    /**
     * Follows MusicService: its progress, the word or reading it plays when asked to show it, and
     * its stop, missing file and close.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without send_result gives 0, which matches no case and is ignored.
            switch (intent.getIntExtra("send_result", 0)) {
                // Shows the progress bar and sets its maximum and position from the broadcast.
                case 8344:
                    audioProgress.setVisibility(View.VISIBLE);
                    audioProgress.setMax(intent.getIntExtra("max_progress", 0));
                    audioProgress.setProgress(intent.getIntExtra("progress", 0));
                    break;
                case 2001:
                    int unit = intent.getIntExtra("unit_id", unitId);
                    int position = intent.getIntExtra("position", 0);
                    // A word from another unit first rebuilds the pages for that unit, without
                    // search, and then shows the word with or without its answer.
                    if (unit != unitId) reloadUnit(bookNum, unit, position, false);
                    showWord(position, intent.getBooleanExtra("show_answer", false));
                    break;
                case 2003:
                    int book = intent.getIntExtra("book_num", bookNum);
                    int readingUnit = intent.getIntExtra("unit_id", unitId);
                    // The reading page is shown after switching book or unit only when either one
                    // differs.
                    if (book != bookNum || readingUnit != unitId) reloadUnit(book, readingUnit, 0, false);
                    pager.setCurrentItem(1);
                    break;
                case 2186:
                    // Unbinds and stops only when this activity is bound; musicBinding is then
                    // reset so onDestroy does not unbind a second time.
                    if (musicBinding) musicController.unbindAndStop(UnitActivity.this, musicConnection);
                    musicBinding = false;
                    audioProgress.setVisibility(View.GONE);
                    break;
                case 2187:
                // These codes only hide the progress bar and keep the binding.
                case 2188:
                    audioProgress.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and the drawer turned off before BaseActivity's onCreate runs.
        setContentView(R.layout.unit);
        drawerEnabled = false;
        super.onCreate(savedInstanceState);
        twoPane = getResources().getBoolean(R.bool.has_two_panes);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        cardDatabase = BookDatabase.getInstance(this);
        pager = findViewById(R.id.unit_pager);
        audioProgress = findViewById(R.id.unit_audio_progress);
        // Registered for the activity's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver,
                new IntentFilter("service.audioReceiver"));

        Intent intent = getIntent();
        // Missing extras open book 1, unit 1, at the first word.
        loadUnit(intent.getIntExtra("book_num", 1), intent.getIntExtra("unit_id", 1),
                intent.getIntExtra("word_id", 0), intent.getBooleanExtra("search", false));
        if (intent.getBooleanExtra("show_reading", false)) pager.setCurrentItem(1);
        // Opened from the player's notification: bind to the running service to control it again.
        if (intent.getBooleanExtra("notification", false))
            musicBinding = bindService(new Intent(this, MusicService.class), musicConnection, 0);
    }

    /**
     * singleTop: the notification, search or statistics open a unit or a word here again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Missing extras keep the current book and unit, so an intent that carries only a word
        // stays on this unit.
        int book = intent.getIntExtra("book_num", bookNum);
        int unit = intent.getIntExtra("unit_id", unitId);
        boolean search = intent.getBooleanExtra("search", false);
        // A different book or unit rebuilds the pages; the same unit with search only jumps to the
        // word, with its answer shown.
        if (book != bookNum || unit != unitId)
            reloadUnit(book, unit, intent.getIntExtra("word_id", 0), search);
        else if (search)
            showWord(intent.getIntExtra("word_id", wordId), true);
        if (intent.getBooleanExtra("show_reading", false)) pager.setCurrentItem(1);
    }

    /**
     * Sets the pager's pages for the unit. Pages that the fragment manager restored are found
     * again by their tags, so a recreated screen keeps them.
     */
    private void loadUnit(int book, int unit, int word, boolean search) {
        bookNum = book;
        unitId = unit;
        wordId = word;
        // Also remembers search for the next word chosen on one pane.
        revealNextWord = search;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.unit) + " " + unit);
        UnitFragment unitFragment = UnitFragment.newInstance(book, unit, word, search);
        // Before the view exists this only makes the word pages open with their answers shown.
        unitFragment.setTwoPaneSearch(search, word);
        // A fresh adapter on every load, so the pager never reuses the old unit's adapter.
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(unitFragment, getString(R.string.unit_tab_words), 0);
        adapter.addFragment(ReadingFragment.newInstance(book, unit), getString(R.string.unit_tab_reading), 1);
        pager.setAdapter(adapter);
    }

    /**
     * Drops the pages of the unit shown (and the word shown over its list) before loading another.
     */
    private void reloadUnit(int book, int unit, int word, boolean search) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clears the one-pane word page so the new unit opens on its list.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        pager.setAdapter(null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Removes both tagged pages, so the new adapter creates fresh fragments instead of finding
        // the old unit's pages by tag.
        for (int i = 0; i < 2; i++) {
            Fragment page = getPage(i);
            if (page != null) transaction.remove(page);
        }
        // Committed now, before loadUnit sets the new adapter, and allowed even after state is
        // saved, for example when a broadcast arrives.
        transaction.commitNowAllowingStateLoss();
        readingEditing = false;
        // The reading edit ended with the old pages, so the menu is rebuilt to match.
        supportInvalidateOptionsMenu();
        loadUnit(book, unit, word, search);
    }

    private Fragment getPage(int position) {
        return getSupportFragmentManager().findFragmentByTag(
                BaseFragmentPagerAdapter.makeFragmentName(R.id.unit_pager, position));
    }

    /**
     * The page of the word shown: the current page of the word pager on two panes, the word over
     * the list on one pane.
     */
    private WordFragment getWordPage() {
        if (!twoPane)
            return (WordFragment) getSupportFragmentManager().findFragmentById(R.id.unit_word_container);
        UnitFragment unitFragment = (UnitFragment) getPage(0);
        return unitFragment != null ? unitFragment.getWordFragment(wordId) : null;
    }

    private void showWord(int position, boolean showAnswer) {
        // Switches to the words page first, so the chosen word is visible.
        pager.setCurrentItem(0);
        if (twoPane) {
            UnitFragment unitFragment = (UnitFragment) getPage(0);
            if (unitFragment != null) {
                unitFragment.setTwoPaneSearch(showAnswer, position);
                unitFragment.selectWord(position);
            }
        } else {
            showWordPage(position, showAnswer);
        }
    }

    /**
     * One pane: shows the word over the list; back returns to the list.
     */
    private void showWordPage(int position, boolean showAnswer) {
        // The stats row is found from unit and position: unit 3 with position 4 gives (3 - 1) * 20
        // + 4 + 1 = 45.
        int grade = cardDatabase.getIntColumn("card_stats_table", BookDatabase.STATS_COLUMNS,
                (unitId - 1) * 20 + position + 1, bookNum, 5);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.unit_word_container,
                WordFragment.newInstance(position, unitId, bookNum, grade, true, showAnswer));
        // Only the first word page joins the back stack, so a single back press returns to the
        // list however many words were replaced in between.
        if (fragmentManager.findFragmentById(R.id.unit_word_container) == null)
            transaction.addToBackStack(null);
        transaction.commit();
        // Updates wordId and stops any sound from the previous word.
        onPageChanged(position);
    }

    @Override
    public void onWordSelected(int wordNum, int unitId, int bookNum) {
        if (twoPane) {
            UnitFragment unitFragment = (UnitFragment) getPage(0);
            if (unitFragment != null) unitFragment.selectWord(wordNum);
        } else {
            showWordPage(wordNum, revealNextWord);
        }
        // The reveal applies to one selection only.
        revealNextWord = false;
    }

    @Override
    public void onPageChanged(int wordNum) {
        // Sound keeps playing when the same word is reported again.
        if (wordNum != wordId) stopSound();
        wordId = wordNum;
    }

    /**
     * Plays a part of the shown word's sound file, as the review's sound bar does: the whole file,
     * or from selectMin to selectMax, or from selectMin to the end when playSelection is set.
     */
    @Override
    public void playSound(boolean playAll, boolean playSelection, int selectMin, int selectMax) {
        // Releases any earlier player and its pending pause before starting.
        stopSound();
        // Sound files count words from 1, hence wordId + 1.
        FileInputStream stream = AudioFiles.openAudioStream(this, bookNum, unitId, wordId + 1, false);
        if (stream == null) {
            showCrouton(R.string.no_sound);
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(stream.getFD());
            // MediaPlayer allows the stream to be closed once setDataSource has returned.
            stream.close();
            player.prepare();
            // Positions are in milliseconds; playing the whole file starts at 0.
            player.seekTo(playAll ? 0 : selectMin);
            player.start();
            // For example, selectMin 1200 and selectMax 2000 start at 1.2 s and pause 800 ms
            // later. With playSelection set, nothing is posted and play runs to the end.
            if (!playAll && !playSelection) postRunnable(handler, pauseTask, selectMax - selectMin);
        } catch (Exception e) {
            AppLogger.log(e);
            // On any failure the half-set-up player is released before the message is shown.
            stopSound();
            showCrouton(R.string.sound_file_error);
        }
    }

    @Override
    public void stopSound() {
        // Removed before release, so a pending pause never reaches a player that is already gone.
        removeRunnable(handler, pauseTask);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A touch on a word's scroll keeps the unit pager from taking the gesture.
     */
    @Override
    public void onScrollTouched(boolean down) {
        UnitFragment unitFragment = (UnitFragment) getPage(0);
        if (unitFragment != null) unitFragment.setInterceptDisabled(down);
    }

    /**
     * Grades the shown word as the review does: SpacedScheduler schedules its card, which is saved
     * with its stats and grade, and the word's page shows its new state and next review.
     */
    @Override
    public void evalBtns(View v) {
        int grade;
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
            default:
                grade = 0;
                break;
        }
        // Same index as the stats row: unit 2 with wordId 7 gives 20 + 7 + 1 = 28.
        int cardIndex = (unitId - 1) * 20 + wordId + 1;
        LearningData card = cardDatabase.getCard(cardIndex, bookNum);
        // A word never graded before gets a new card, which the scheduler then schedules.
        if (card == null) card = new LearningData(cardIndex, bookNum);
        card = scheduler.schedule(card, grade, false);
        // A card whose interval reaches the stored threshold, 80 days when unset, is marked
        // learned (status 1).
        if ((int) card.getIntervalDays() >= prefs.getInt("8XNljcFcfeY", 80))
            card.setStatus(1);
        cardDatabase.saveCard(card);
        // The stats row records only whether the scheduler now considers the card mastered.
        cardDatabase.saveCardStats(cardIndex, bookNum, scheduler.isMastered(card) ? 1 : 0);
        // A learned card stores grade 6 in place of the button's grade.
        cardDatabase.updateGrade(cardIndex, bookNum, card.getStatus() == 1 ? 6 : grade);

        WordFragment page = getWordPage();
        if (page != null) {
            boolean learned = card.getStatus() == 1;
            // 0 for a learned card and 1 otherwise; a learned card shows no next-review badge.
            page.setTitleBackgroundByState(learned ? 0 : 1);
            page.loadCardStats(cardDatabase, bookNum, cardIndex);
            page.setBadgeText(learned ? null : nextReviewText(card));
        }
    }

    private String nextReviewText(LearningData card) {
        // Both dates are normalized before the difference is taken, so times of day do not shift
        // the result.
        double daysLeft = TimeUtil.daysBetween(TimeUtil.normalizeDate(new Date()),
                TimeUtil.normalizeDate(card.getNextLearnDate()));
        // A result in [0, 1) gives today, in [1, 2) tomorrow, and 2 or more a formatted interval
        // such as 3.5 days; a negative result means the card is due.
        if (daysLeft >= 0 && daysLeft < 1) return getString(R.string.today);
        if (daysLeft >= 1 && daysLeft < 2) return getString(R.string.tomorrow);
        if (daysLeft >= 2) return TimeUtil.formatInterval(this, daysLeft);
        return getString(R.string.ready_to_review);
    }

    /**
     * A tap on the reading hides or shows the toolbar.
     */
    @Override
    public void onReadingClicked() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if (actionBar.isShowing()) actionBar.hide();
        else actionBar.show();
    }

    @Override
    public void onWordSubmitted(int wordID, EditedWord word) {
        cardDatabase.saveEditedCard(wordID, word);
        WordFragment page = getWordPage();
        if (page != null) page.showWordData(word);
    }

    @Override
    public void onWordDeleted(int wordID) {
        cardDatabase.deleteEditedCard(wordID);
        WordFragment page = getWordPage();
        if (page != null) page.refreshWordData();
    }

    @Override
    public void onReportSubmitted(String comment, String word, String wordID) {
        // Reports carry the signed-in account's uid or, without an account, the installation id.
        String user = account != null ? account.getUid() : InstallationId.getInstallationId(getApplicationContext());
        NetworkClient.getInstance(this).reportWord(0, new WordRequest(comment, word, wordID, user),
                (ResponseCallback<Integer>) result -> {
                    if (result != null) {
                        // Stores the time before which no new report is offered: now plus
                        // REPORT_INTERVAL, which is 3,600,000 ms, one hour. A null result leaves
                        // the time unchanged.
                        prefs.edit().putLong("SqUzgsbfaSuwp9", new Date().getTime() + REPORT_INTERVAL).apply();
                        showCrouton(R.string.unit_report_sent);
                    } else {
                        showCrouton(R.string.unit_report_failed);
                    }
                });
    }

    /**
     * Starts and binds MusicService, then has it play what the play dialog asked for.
     */
    @Override
    public void onPlayRequested(int[] settings, int dialogType) {
        stopSound();
        // An already bound service plays at once.
        if (musicController.bound) {
            startMusic(settings, dialogType);
        } else {
            pendingSettings = settings;
            pendingType = dialogType;
            Intent intent = new Intent(this, MusicService.class);
            startService(intent);
            // Started as well as bound, so it outlives the binding; musicBinding keeps a second
            // request from binding twice.
            if (!musicBinding) musicBinding = bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Words: the unit's words from the shown one with the chosen parts, or with loop the shown word
     * again and again. Readings: the book's readings from this unit on, or with loop this unit's.
     */
    private void startMusic(int[] settings, int dialogType) {
        // Runs only while bound, from onPlayRequested or from onServiceConnected, so service is
        // set here.
        MusicService service = musicController.service;
        // settings needs at least five entries; entry 4 equal to 1 turns loop on.
        boolean loop = settings[4] == 1;
        int mode;
        // dialogType 1 is the reading dialog; any other value is the words dialog.
        if (dialogType == 1) mode = loop ? MODE_UNIT_READING : MODE_READING;
        else mode = loop ? MODE_SINGLE : MODE_LIBRARY;
        service.setMode(mode);
        service.setIds(new int[]{bookNum, unitId, wordId + 1});
        service.setPlayFlags(settings);
        musicController.setRepeat(loop);
        // The service's index is zero-based, while the ids above use wordId + 1.
        service.setCurrentIndex(wordId);
        // The reading mode gets the whole book's paths; every other mode gets this unit's.
        service.setAudioPaths(mode == MODE_READING ? AudioFiles.listBookAudioPaths(this, bookNum)
                : AudioFiles.listChapterAudioPaths(this, bookNum, unitId));
        service.setAudioPath(AudioFiles.getAudioPath(this, bookNum, unitId, wordId + 1, mode != MODE_SINGLE));
        service.setStartPositions(DatabaseHelper.queryIntColumn(this, bookNum, unitId, 10));
        service.setEndPositions(DatabaseHelper.queryIntColumn(this, bookNum, unitId, 11));
        service.setUnitTexts(DatabaseHelper.queryStringColumn(this, bookNum, unitId, 3));
        service.setReadingTexts(DatabaseHelper.queryReadingTitles(this, bookNum));
        // Called last, after every setter has filled the service's state.
        service.prepareTrack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.unit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The reading offers edit while it shows, and save, cancel and reset while it is edited.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_edit_reading).setVisible(!readingEditing);
        menu.findItem(R.id.menu_save_reading).setVisible(readingEditing);
        menu.findItem(R.id.menu_cancel_reading).setVisible(readingEditing);
        menu.findItem(R.id.menu_reset_reading).setVisible(readingEditing);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The word items (picture, edit, report, share) go on to the shown WordFragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_play_words:
                PlayPronounceDialog.newInstance(this, 0);
                return true;
            case R.id.menu_play_reading:
                PlayPronounceDialog.newInstance(this, 1);
                return true;
            case R.id.menu_unit_status:
                // Opens the unit status dialog with the grade counts of this unit's words.
                UnitStatusDialog.show(this, cardDatabase.countGradesInUnit(unitId, bookNum));
                return true;
            case R.id.menu_edit_reading:
            case R.id.menu_save_reading:
            case R.id.menu_cancel_reading:
            case R.id.menu_reset_reading:
                editReading(item.getItemId());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void editReading(int action) {
        ReadingFragment reading = (ReadingFragment) getPage(1);
        // With no reading page or no view yet, nothing changes, including the menu.
        if (reading == null || reading.getView() == null) return;
        pager.setCurrentItem(1);
        if (action == R.id.menu_edit_reading) reading.showEditMode();
        else if (action == R.id.menu_save_reading) reading.saveEdits();
        else if (action == R.id.menu_cancel_reading) reading.cancelEdit();
        else reading.resetReading();
        // Only edit leaves editing on; save, cancel and reset all end it.
        readingEditing = action == R.id.menu_edit_reading;
        supportInvalidateOptionsMenu();
    }

    private void showCrouton(int textId) {
        // Clears the shown messages first, so only the newest one is visible.
        Crouton.clearCroutonsForActivity(this);
        Crouton.makeText(this, textId, CroutonStyle.ALERT, R.id.crouton_viewg)
                .setConfiguration(CroutonAnimation.DURATION_SHORT).show();
    }

    @Override
    protected void onStop() {
        // Stops the word sound when the screen is no longer visible; the service's playback is not
        // touched here.
        stopSound();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        // The service goes on playing; it is started, not only bound.
        if (musicBinding) unbindService(musicConnection);
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    /**
     * Runs runnable on handler's thread after delayMillis milliseconds; removeRunnable cancels
     * whatever is still queued.
     */
    public static void postRunnable(Handler handler, Runnable runnable, int delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeRunnable(Handler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Asks whether to mark the review's card learned; the positive button reports request code 19
     * to the host.
     */
    public static void showLearnedDialog(FragmentActivity activity, FragmentManager fragmentManager) {
        // The dialog carries the tag "learned-card" and an empty extras bundle.
        SimpleDialogFragment.createBuilder(activity, fragmentManager)
                .setTitle(R.string.learned_dialog_title)
                .setMessage(R.string.learned_dialog_message)
                .setPositiveButtonText(R.string.pr_yes)
                .setNegativeButtonText(R.string.pr_no)
                .setFontPath("Fonts4000/koodak.otf")
                .setExtras(new Bundle())
                .setRequestCode(19)
                .setTag("learned-card")
                .show();
    }
}
