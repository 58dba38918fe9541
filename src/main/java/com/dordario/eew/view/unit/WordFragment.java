/*
 * Shows one vocabulary word as a page that opens either as a flashcard cue or fully revealed, with
 * sound, a picture, review grades and a translate action for selected text. onCreateView loads the
 * word row and any user edit, fills the views, and onViewCreated either calls applyCardState to
 * leave only the cue chosen by the stored mode or shows every allowed bar. The show-answer button,
 * which setAnswerShown can also press, runs onClick to reveal the rest and may autoplay sound. The
 * host must implement WordFragInterface, which receives sound, grading and scroll events and can
 * update the page through the package methods.
 */
package com.dordario.eew.view.unit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.scheduling.Scheduler;
import com.dordario.eew.scheduling.SpacedScheduler;
import com.dordario.eew.scheduling.TimeUtil;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.view.base.dialogs.ListDialog;
import com.dordario.eew.view.search.SearchActivity;
import com.dordario.eew.view.settings.AlarmSettings;
import com.dordario.eew.view.todayCards.TodayCardsActivity;
import com.dordario.eew.view.widgets.BadgeView;
import com.dordario.eew.view.widgets.EvalButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Acts as the show-answer button's click listener and as the focus listener for every selectable
 * text view, including the extra rows, so onFocusChange can track which view the translate action
 * reads.
 */
public class WordFragment extends Fragment implements View.OnClickListener, android.view.View.OnFocusChangeListener {

    /**
     * Host activity, set in onAttach; every sound request and grade click goes through it.
     */
    private WordFragInterface callback;
    /**
     * True on two-pane layouts. When it is false and the screen is in landscape, the compact
     * layout is used and the grade bar slides in instead of fading.
     */
    private boolean twoPanes;

    private LinearLayout wordBar, titleBar, extraBar;
    private View picBar, defBar, examBar, noteBar, picView, evalBtnsBar;

    private TextView focusedText, wordText, meanText, typeText, pronounceText, persianExampleText,
            noteText, defText, examText, soundText;

    private ImageView picImage;
    private Button showAnswerBtn, downloadBtn;

    /**
     * cardState holds the mode from AppPreferences.getMode. Values 1 to 7 choose a cue in
     * applyCardState, and any other value shows the title and word bars. imageMode comes from
     * preferences: 0 waits for the reveal before loading the picture, 2 keeps the loader off the
     * network, and other values load the picture at creation.
     */
    private int fontSize, cardState, gravity, unitId, bookNum,
            wordId, imageMode;

    /**
     * answerShown decides at view creation whether the page starts revealed. answerRevealed tracks
     * whether the reveal has happened since the cue was set up. picAutoDownload starts true and is
     * cleared once a load starts, so the delayed close in showPicture fires only when no load
     * began.
     */
    private boolean answerShown = false, answerRevealed, imagesAllowed,
            noteAvailable, picAutoDownload = true;

    private String imageUrl;

    /**
     * Indexed 0 to 4 for the didn't-know, very-hard, hard, easy and very-easy buttons, which stand
     * for grades 0, 2, 3, 4 and 5.
     */
    private EvalButton[] evalButtons = new EvalButton[5];
    /**
     * Grade whose button is shown checked. -1 and values above 5 leave every button unchecked.
     */
    private int grade;
    private BadgeView intervalBadge;

    private SharedPreferences prefs;
    private Resources res;
    private AlarmSettings settings;
    private BookDatabase db;
    private Scheduler scheduler;

    private EditedWord wordData;
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener;
    private DisplayImageOptions imageOptions;

    /**
     * Posts the delayed picture-close tasks on the thread that created the fragment.
     */
    private Handler handler = new Handler();
    /**
     * While set, taps on the definition, example and title bars and the long press on the title do
     * nothing, so a cue mode can keep the sound from playing before the reveal.
     */
    private boolean clickLocked = false, longClickLocked = false;

    private RecyclerView extraRecycler;

    private Activity activity;

    /**
     * The pager position is zero-based while word ids start at 1, so position 0 becomes word_id 1.
     * isToday is stored as change_bg, which lets onCreateView tint the title bar by learning
     * state.
     */
    public static WordFragment newInstance(int position, int unitId, int book, int scheduleGrade,
                                           boolean isToday, boolean showAnswer) {
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putInt("word_id", position + 1);
        args.putInt("unit_id", unitId);
        args.putInt("book_num", book);
        args.putInt("grade", scheduleGrade);
        args.putBoolean("change_bg", isToday);
        args.putBoolean("show_answer", showAnswer);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast comes before the check. A host that is not an Activity fails here with
        // ClassCastException, and one that does not implement WordFragInterface fails on the
        // explicit throw below.
        activity = (Activity) context;
        if (!(context instanceof WordFragInterface)) {
            throw new ClassCastException(context.toString()
                    + " must implemenet Word_frag.WordFragInterface");
        }
        callback = (WordFragInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity, res and imageListener stay unset.
        if (getActivity() == null) return;
        setHasOptionsMenu(true);
        res = getActivity().getResources();
        twoPanes = res.getBoolean(R.bool.has_two_panes);
        imageListener = new WordImageListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getActivity() == null) return null;
        if (getArguments() == null) return null;
        View v;
        // Phones in landscape get the compact layout; two-pane layouts and portrait use the
        // regular one.
        if (!twoPanes && AppUtils.isLandscape(getActivity())) {
            v = inflater.inflate(R.layout.word_land_small, container, false);
        } else {
            v = inflater.inflate(R.layout.word, container, false);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        db = BookDatabase.getInstance(getActivity());
        AppPreferences appPrefs = new AppPreferences(getActivity());
        settings = appPrefs.getSettings();

        unitId = getArguments().getInt("unit_id", 1);
        bookNum = getArguments().getInt("book_num", 1);
        wordId = getArguments().getInt("word_id", 1);

        // With the settings switched off, the page always opens revealed, whatever show_answer
        // says.
        if (!settings.isEnabled()) {
            answerShown = true;
        } else {
            answerShown = getArguments().getBoolean("show_answer", false);
        }

        // Grade passed in by newInstance; it picks the button checked before any user click.
        grade = getArguments().getInt("grade", 0);

        boolean changeBg = getArguments().getBoolean("change_bg", false);
        // Cards are numbered across a book with 20 words per unit, so unit 3, word 5 becomes 2 *
        // 20 + 5 = 45. A value of 1 in column 4 of the stats table sets isStats, and a value of 1
        // in column 12 of the card table sets isCard.
        boolean isStats = db.getIntColumn("card_stats_table",
                BookDatabase.STATS_COLUMNS, wordId + (20 * (unitId - 1)),
                bookNum, 4) == 1;
        boolean isCard = db.getIntColumn("card_table",
                BookDatabase.CARD_COLUMNS, wordId + (20 * (unitId - 1)),
                bookNum, 12) == 1;

        // The saved array replaces the default only when one is stored. Index 0 governs the
        // meaning text and index 1 the Persian example, in both onViewCreated and onClick.
        if (appPrefs.readBooleanArray("2AQbB7wszuRP") != null)
            pageVisibility = appPrefs.readBooleanArray("2AQbB7wszuRP");

        imagesAllowed = settings.getOption4();
        cardState = appPrefs.getMode();

        noteAvailable = false;

        wordText = (TextView) v.findViewById(R.id.word_word);
        typeText = (TextView) v.findViewById(R.id.word_type);
        pronounceText = (TextView) v.findViewById(R.id.word_pronounce);
        meanText = (TextView) v.findViewById(R.id.word_mean);
        defText = (TextView) v.findViewById(R.id.word_def);
        noteText = (TextView) v.findViewById(R.id.word_note);
        examText = (TextView) v.findViewById(R.id.word_exam);
        persianExampleText = (TextView) v.findViewById(R.id.word_Persian_example);

        picView = v.findViewById(R.id.word_pic);
        titleBar = (LinearLayout) v.findViewById(R.id.word_title_bar);
        picImage = (ImageView) picView;
        soundText = (TextView) v.findViewById(R.id.word_sound);
        showAnswerBtn = (Button) v.findViewById(R.id.show_ans);

        picBar = v.findViewById(R.id.word_pic_bar);
        wordBar = (LinearLayout) v.findViewById(R.id.word_bar);
        defBar = v.findViewById(R.id.word_def_bar);
        examBar = v.findViewById(R.id.word_exam_bar);
        noteBar = v.findViewById(R.id.word_note_bar);
        extraBar = (LinearLayout) v.findViewById(R.id.word_extra_bar);
        evalBtnsBar = v.findViewById(R.id.word_eval_btns_bar);
        downloadBtn = (Button) v.findViewById(R.id.word_download_btn);
        intervalBadge = (BadgeView) v.findViewById(R.id.interval_badge);
        extraRecycler = (RecyclerView) v.findViewById(R.id.word_extra_recycler);

        // The touch listener returns false, so the ScrollView still scrolls; it only reports each
        // ACTION_DOWN to the host. Any exception while wiring the scroll views is printed, and the
        // page carries on without them.
        try {
            ScrollView scrollSmall = (ScrollView) v.findViewById(R.id.word_scroll_small);
            if (scrollSmall != null)
                scrollSmall.requestDisallowInterceptTouchEvent(true);

            ScrollView scroll = (ScrollView) v.findViewById(R.id.word_scroll);

            if (scroll != null) {
                scroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && callback != null) {
                            callback.onScrollTouched(true);
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read only by setGravityMode for the revealed alignment.
        gravity = res.getInteger(R.integer.word_gravity);

        // Applies only when the page was opened with change_bg. isCard wins over isStats, and with
        // neither flag set the layout's own background stays.
        if (changeBg) {
            if (isCard)
                titleBar.setBackgroundResource(R.drawable.word_learned_layout_bg);
            else if (isStats)
                titleBar.setBackgroundResource(R.drawable.word_learning_layout_bg);
        }

        showAnswerBtn.setOnClickListener(this);
        evalButtons[0] = (EvalButton) v.findViewById(R.id.word_btn_didnt_know);
        evalButtons[1] = (EvalButton) v.findViewById(R.id.word_btn_very_hard);
        evalButtons[2] = (EvalButton) v.findViewById(R.id.word_btn_hard);
        evalButtons[3] = (EvalButton) v.findViewById(R.id.word_btn_easy);
        evalButtons[4] = (EvalButton) v.findViewById(R.id.word_btn_very_easy);

        // The host check compares class names, so only a TodayCardsActivity host counts. The
        // interval labels under the grade buttons are filled only when this preference is true;
        // otherwise the buttons keep their plain labels.
        if ((!isStats && !isCard) || callback.getClass().getName().equals(TodayCardsActivity.class.getName())) {
            scheduler = new SpacedScheduler();
            if (prefs.getBoolean("m3EjHbfaSuLpZji7S6bb", false))
                updateEvalIntervals(wordId + (20 * (unitId - 1)), bookNum);
        }

        View.OnClickListener evalBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Grades follow the button order 0, 2, 3, 4, 5 and skip 1. An unknown id gives 7,
                // which updateEvalChecked treats as no check. The local check is updated first,
                // then the host receives the clicked view to record the grade.
                int buttonGrade;
                switch (view.getId()) {
                    case R.id.word_btn_didnt_know:
                        buttonGrade = 0;
                        break;
                    case R.id.word_btn_very_hard:
                        buttonGrade = 2;
                        break;
                    case R.id.word_btn_hard:
                        buttonGrade = 3;
                        break;
                    case R.id.word_btn_easy:
                        buttonGrade = 4;
                        break;
                    case R.id.word_btn_very_easy:
                        buttonGrade = 5;
                        break;
                    default:
                        buttonGrade = 7;
                        break;
                }
                updateEvalChecked(buttonGrade);
                callback.evalBtns(view);
            }
        };

        for (EvalButton b : evalButtons)
            b.setOnClickListener(evalBtnClickListener);

        // Checks the button for the grade from the arguments before the picture or the word data
        // loads.
        updateEvalChecked(grade);
        // The download button stays hidden until a failed load in WordImageListener offers it.
        downloadBtn.setVisibility(View.GONE);

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPicture();
            }
        });

        // These options use RGB_565, at two bytes per pixel, and exact scaling. They go to the
        // loader only when the preference checked at each load is true, and an out-of-memory
        // failure turns that preference on so later loads use them.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.loading_failed).showImageOnFail(R.drawable.loading_failed)
                .showImageOnLoading(R.drawable.loading)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        // Tapping the picture bar toggles the picture view with the height and fade animations.
        picBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (picView.getVisibility() == View.GONE) {
                    animateOpen(picView);
                } else {
                    animateClose(picView);
                }
            }
        });

        // Each selectable text gets the translate action and reports focus, so the action knows
        // whose selection to read.
        wordText.setCustomSelectionActionModeCallback(selectionCallback);
        wordText.setOnFocusChangeListener(this);
        meanText.setCustomSelectionActionModeCallback(selectionCallback);
        meanText.setOnFocusChangeListener(this);
        persianExampleText.setCustomSelectionActionModeCallback(selectionCallback);
        persianExampleText.setOnFocusChangeListener(this);
        defText.setCustomSelectionActionModeCallback(selectionCallback);
        defText.setOnFocusChangeListener(this);
        examText.setCustomSelectionActionModeCallback(selectionCallback);
        examText.setOnFocusChangeListener(this);

        // The file name joins book, unit and word, for example 2_3_5 followed by the extension
        // resource, and sits in a per-book folder of the image URL.
        String picName = bookNum + "_" + unitId + "_" + wordId + "."
                + res.getString(R.string.j_ext);
        imageUrl = res.getString(R.string.http) + res.getString(R.string.download)
                + "." + res.getString(R.string.company_domain) + "/"
                + res.getString(R.string.app_fld) + "/" + res.getString(R.string.images)
                + "/book" + bookNum + "/" + picName;

        imageMode = prefs.getInt("Wh1SlPzP3JZk", 0);

        try {
            // With imageMode 2 the loader may only use its caches; any other non-zero mode allows
            // network fetching with slow-network handling. Mode 0, or pictures turned off in
            // settings, skips loading here and leaves it to showPicture on reveal.
            if (imageMode != 0 && imagesAllowed) {
                if (imageMode == 2) {
                    ImageLoader.getInstance().denyNetworkDownloads(true);
                } else {
                    ImageLoader.getInstance().denyNetworkDownloads(false);
                    ImageLoader.getInstance().handleSlowNetwork(true);
                }

                if (prefs.getBoolean("8dONqfgvNF0s", false))
                    ImageLoader.getInstance().displayImage(imageUrl, picImage, imageOptions, imageListener);
                else
                    ImageLoader.getInstance().displayImage(imageUrl, picImage, imageListener);
            }
        } catch (Exception e) {
            picImage.setImageDrawable(null);
            picImage.setImageResource(R.drawable.loading_failed);
            picImage.setVisibility(View.GONE);
        } catch (OutOfMemoryError m) {
            prefs.edit().putInt("Wh1SlPzP3JZk", 0).apply();
            prefs.edit().putBoolean("8dONqfgvNF0s", true).apply();
        }

        // If the query or the reading of the row fails, the user sees a toast, the activity
        // finishes and no view is returned.
        Cursor wordCursor;
        try {
            wordCursor = queryWordCursor();
        } catch (SQLiteException e) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.database_fail, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return null;
        }
        try {
            assert wordCursor != null;
            wordCursor.moveToFirst();

            wordData = new EditedWord();
            wordData.bookNum = bookNum;
            wordData.unitId = unitId;
            wordData.wordId = wordId;
            wordData.word = wordCursor.getString(3);
            wordData.type = wordCursor.getString(4);
            wordData.meaning = wordCursor.getString(5);
            wordData.definition = wordCursor.getString(6);
            wordData.example = wordCursor.getString(7);
            wordData.exampleMeaning = wordCursor.getString(8);
            // If reading column 9 throws IllegalStateException, the pronunciation falls back to
            // "[]" instead of failing the page.
            try {
                wordData.pronounce = wordCursor.getString(9);
            } catch (IllegalStateException iex) {
                wordData.pronounce = "[]";
            }
            // These two values bound the sound segments. The title plays from 0 to
            // definitionStart, the definition from definitionStart to exampleStart, and the
            // example from exampleStart.
            wordData.definitionStart = wordCursor.getInt(10);
            wordData.exampleStart = wordCursor.getInt(11);
            wordData.extras = wordCursor.getString(12);
            wordCursor.close();
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
            if (wordCursor != null) wordCursor.close();
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.database_fail, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return null;
        }

        View.OnClickListener barClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickLocked, set by some cue modes, silences these taps until onClick clears it.
                if (clickLocked || callback == null) return;
                switch (v.getId()) {
                    case R.id.word_def_bar:
                        callback.playSound(false, false, wordData.definitionStart, wordData.exampleStart);
                        break;
                    case R.id.word_exam_bar:
                        callback.playSound(false, true, wordData.exampleStart, wordData.exampleStart);
                        break;
                    case R.id.word_title_bar:
                        callback.playSound(false, false, 0, wordData.definitionStart);
                        break;
                }

            }
        };

        defBar.setOnClickListener(barClickListener);
        examBar.setOnClickListener(barClickListener);
        titleBar.setOnClickListener(barClickListener);

        titleBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true even when locked consumes the long press, so no ordinary click
                // follows it.
                if (longClickLocked || callback == null) return true;
                callback.playSound(true, false, 0, 0);
                return true;
            }
        });

        // Edited cards use an index across the whole app with 600 words per book and 20 per unit:
        // book 2, unit 3, word 5 gives 600 + 40 + 5 = 645.
        EditedWord editedWord = db.getEditedCard((bookNum - 1) * 600 + ((unitId - 1) * 20) + wordId);

        wordText.setText(wordData.word);
        meanText.setText(String.format(" %s", wordData.meaning));
        typeText.setText(String.format(" (%s)", wordData.type));
        pronounceText.setText(String.format("[%s]", wordData.pronounce));
        defText.setText(wordData.definition);
        examText.setText(wordData.example);
        persianExampleText.setText(String.format(" %s", wordData.exampleMeaning));

        // A user edit replaces the meaning, type, pronunciation and example meaning on screen,
        // while the headword, definition and example stay from the book row. The note counts as
        // available only when it is non-empty and option 7 is on.
        if (editedWord != null) {
            meanText.setText(String.format(" %s", editedWord.meaning));
            typeText.setText(String.format(" (%s)", editedWord.type));
            pronounceText.setText(String.format("[%s]", editedWord.pronounce));
            persianExampleText.setText(String.format(" %s", editedWord.exampleMeaning));
            noteText.setText(editedWord.note);
            if (!editedWord.note.isEmpty()) {
                noteText.setText(editedWord.note);
                noteAvailable = settings.getOption7();
            } else
                noteAvailable = false;
        }

        fontSize = prefs.getInt("NVi7yElzIVjAZdO6PKKx", res.getInteger(R.integer.font_default));

        // Sizes are relative to the saved base size. A base of 16 gives 17 for the meaning and
        // sound, 14 for the type and pronunciation, and 16 for the other texts.
        wordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + res.getInteger(R.integer.font_increment));
        meanText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 1);
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 2);
        pronounceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 2);
        soundText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 1);
        defText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        examText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        persianExampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        // The badge shows the days until the next review only when isCard is not set, the host is
        // not TodayCardsActivity and a card row exists.
        if (!isCard && !callback.getClass().getName().equals(TodayCardsActivity.class.getName())) {
            int cardIndex = wordId + ((unitId - 1) * 20);
            LearningData card = db.getCard(cardIndex, bookNum);
            if (card != null) {
                double daysLeft = TimeUtil.daysBetween(TimeUtil.normalizeDate(new Date()),
                        TimeUtil.normalizeDate(card.getNextLearnDate()));

                // From 0 up to 1 day shows today, 1 up to 2 shows tomorrow, and 2 or more shows a
                // formatted interval. A negative value, such as -3 for a date three days past,
                // shows ready to review.
                if (daysLeft >= 0 && daysLeft < 1)
                    intervalBadge.setText(R.string.today);

                else if (daysLeft >= 1 && daysLeft < 2)
                    intervalBadge.setText(R.string.tomorrow);

                else if (daysLeft >= 2)
                    intervalBadge.setText(TimeUtil.formatInterval(getActivity(), daysLeft));

                else
                    intervalBadge.setText(R.string.ready_to_review);

                if (AppUtils.isTablet(getActivity()))
                    intervalBadge.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
                intervalBadge.show();
            } else
                intervalBadge.setVisibility(View.GONE);
        } else
            intervalBadge.setVisibility(View.GONE);

        // With option 6 on, an extras string that is missing, empty or fails to parse hides the
        // extra bar.
        if (settings.getOption6()) {
            if (wordData.extras == null || wordData.extras.isEmpty()) {
                extraBar.setVisibility(View.GONE);
            } else {
                if (!setupExtraRecycler(wordData.extras))
                    extraBar.setVisibility(View.GONE);
            }
        }
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cue pages go through applyCardState. Revealed pages hide the button, mark the answer
        // revealed and hide the picture bar when pictures are off. The settings checks below run
        // in both cases, so a bar the settings turn off stays hidden even if the cue mode showed
        // it.
        if (!answerShown) {
            applyCardState();
        } else {
            showAnswerBtn.setVisibility(View.GONE);
            answerRevealed = true;
            if (!imagesAllowed) picBar.setVisibility(View.GONE);
        }

        if (!pageVisibility[0]) meanText.setVisibility(View.GONE);
        if (!pageVisibility[1]) persianExampleText.setVisibility(View.GONE);
        if (!settings.getOption1()) defBar.setVisibility(View.GONE);
        if (!settings.getOption5()) examBar.setVisibility(View.GONE);
        if (!noteAvailable) noteBar.setVisibility(View.GONE);
        if (!settings.getOption3()) evalBtnsBar.setVisibility(View.GONE);
        if (!settings.getOption6()) extraBar.setVisibility(View.GONE);
    }

    /**
     * Hides every bar, then shows what one cue needs. Mode 1 shows a masked definition, 2 the
     * title and meaning centred, 3 the title with the headword fields hidden, 4 the picture, 5 a
     * masked example, 6 the extras, and 7 the note, or the title and word bars when there is no
     * note. Any other mode shows the title and word bars.
     */
    public void applyCardState() {
        picBar.setVisibility(View.GONE);
        examBar.setVisibility(View.GONE);
        extraBar.setVisibility(View.GONE);
        evalBtnsBar.setVisibility(View.GONE);
        showAnswerBtn.setVisibility(View.VISIBLE);
        meanText.setVisibility(View.GONE);
        defBar.setVisibility(View.GONE);
        noteBar.setVisibility(View.GONE);
        wordBar.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);

        switch (cardState) {
            case 1:
                clickLocked = true;
                longClickLocked = true;
                defBar.setVisibility(View.VISIBLE);
                maskDefinition(true);
                break;
            case 2:
                titleBar.setVisibility(View.VISIBLE);
                meanText.setVisibility(View.VISIBLE);
                clickLocked = true;
                longClickLocked = true;
                setGravityMode(true);
                break;
            case 3:
                clickLocked = false;
                longClickLocked = false;
                titleBar.setVisibility(View.VISIBLE);
                wordBar.setVisibility(View.VISIBLE);
                // Hiding the headword fields enlarges soundText, and notifyCardSelected plays the
                // word's sound in this mode.
                setWordFieldsHidden(true);
                setGravityMode(true);
                break;
            case 4:
                clickLocked = false;
                longClickLocked = false;
                picBar.setVisibility(View.VISIBLE);
                showPicture();
                break;
            case 5:
                clickLocked = true;
                longClickLocked = true;
                examBar.setVisibility(View.VISIBLE);
                maskExample(true);
                break;
            case 6:
                clickLocked = false;
                longClickLocked = false;
                extraBar.setVisibility(View.VISIBLE);
                break;
            case 7:
                clickLocked = false;
                longClickLocked = false;
                setNoteVisible(true);
                break;
            default:
                clickLocked = false;
                longClickLocked = false;
                titleBar.setVisibility(View.VISIBLE);
                wordBar.setVisibility(View.VISIBLE);
                break;
        }
        // onClick, or a page opened with its answer, sets this to true, and showWordData and
        // refreshWordData read it to tell the cue apart from the revealed page.
        answerRevealed = false;

    }

    /**
     * Replaces every case-insensitive occurrence of the displayed headword with five dots.
     * Pattern.quote makes regex symbols in the word literal. For the headword abandon, "To abandon
     * a ship" becomes "To ..... a ship", and "Abandoned" becomes ".....ed". On any failure the
     * plain definition is shown.
     */
    void maskDefinition(boolean maskedState) {
        try {
            if (maskedState) {
                String masked = wordData.definition.replaceAll("(?i)"
                        + Pattern.quote(wordText.getText().toString()), ".....");
                defText.setText(masked);
            } else {
                defText.setText(wordData.definition);
            }
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
            defText.setText(wordData.definition);
        }
    }

    /**
     * true centres the word bar and the meaning for a cue; false applies the revealed alignment.
     */
    void setGravityMode(boolean isTitledWord) {
        if (isTitledWord) {
            wordBar.setGravity(Gravity.CENTER_HORIZONTAL);
            meanText.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // A word_gravity resource of Gravity.CENTER keeps the
            // revealed layout centred. Any other value aligns the word left and the meaning right.
            wordBar.setGravity(gravity == Gravity.CENTER ? Gravity.CENTER : Gravity.LEFT);
            meanText.setGravity(gravity == Gravity.CENTER ? Gravity.CENTER : Gravity.RIGHT);
        }
    }

    /**
     * Pictures load first when allowed, then the locks are cleared and the masks removed before
     * the bars fade in. The title and word bars animate only if they were not already showing, so
     * a cue that showed them does not flash. The grade bar slides in on compact landscape layouts
     * and fades in elsewhere.
     */
    @Override
    public void onClick(View v) {
        if (imagesAllowed) showPicture();
        if (getActivity() == null) return;
        Animation animSlide = AnimationUtils.loadAnimation(getActivity(),
                R.anim.anim_slide_right_to_left);
        Animation animFade = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in);

        clickLocked = false;
        longClickLocked = false;
        v.setVisibility(View.GONE);
        answerRevealed = true;

        setWordFieldsHidden(false);
        maskDefinition(false);
        setGravityMode(false);
        maskExample(false);

        if (!titleBar.isShown())
            titleBar.startAnimation(animFade);
        titleBar.setVisibility(View.VISIBLE);
        if (!wordBar.isShown())
            wordBar.startAnimation(animFade);
        wordBar.setVisibility(View.VISIBLE);

        if (pageVisibility[0]) {
            meanText.startAnimation(animFade);
            meanText.setVisibility(View.VISIBLE);
        }

        if (imagesAllowed) {
            picBar.startAnimation(animFade);

            picBar.setVisibility(View.VISIBLE);
        }

        if (settings.getOption1()) {
            defBar.startAnimation(animFade);
            defBar.setVisibility(View.VISIBLE);
        }

        if (settings.getOption5()) {
            examBar.startAnimation(animFade);
            examBar.setVisibility(View.VISIBLE);
        }

        if (settings.getOption6()) {
            extraBar.startAnimation(animFade);
            extraBar.setVisibility(View.VISIBLE);
        }

        if (noteAvailable) {
            noteBar.startAnimation(animFade);
            noteBar.setVisibility(View.VISIBLE);
        }

        if (settings.getOption3()) {
            if (!twoPanes && AppUtils.isLandscape(getActivity())) {
                evalBtnsBar.startAnimation(animSlide);
            } else {
                evalBtnsBar.startAnimation(animFade);
            }
            evalBtnsBar.setVisibility(View.VISIBLE);
        }

        // The autoplay part comes from a preference: 0 plays the whole sound, 1 the title segment
        // up to definitionStart, 2 the definition, and 3 the example. Without word data it falls
        // back to the whole sound, and other values play nothing.
        if (prefs.getBoolean("95N9yYNJHWBcHWemaTKy", false)) {
            int autoPlayPart = prefs.getInt("qk9sc91r15", 0);
            if (wordData == null)
                autoPlayPart = 0;
            switch (autoPlayPart) {
                case 0:
                    callback.playSound(true, false, 0, 0);
                    break;
                case 1:
                    callback.playSound(false, false, 0, wordData.definitionStart);
                    break;
                case 2:
                    callback.playSound(false, false, wordData.definitionStart, wordData.exampleStart);
                    break;
                case 3:
                    callback.playSound(false, true, wordData.exampleStart, wordData.exampleStart);
                    break;
            }
        }

    }

    /**
     * Hiding the word, type and pronunciation also enlarges soundText. With a base of 16 it grows
     * to 24 while hidden and shows at 17 once revealed.
     */
    void setWordFieldsHidden(boolean hiding) {
        wordText.setVisibility(hiding ? View.GONE : View.VISIBLE);
        typeText.setVisibility(hiding ? View.GONE : View.VISIBLE);
        pronounceText.setVisibility(hiding ? View.GONE : View.VISIBLE);
        soundText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + (hiding ? 8 : 1));
    }

    /**
     * Acts only when a cue is shown. With a note available, the note replaces the title and word
     * bars; otherwise those bars stand in as the cue. A false argument changes nothing.
     */
    void setNoteVisible(boolean cueShown) {
        if (cueShown) {
            noteBar.setVisibility(noteAvailable ? View.VISIBLE : View.GONE);
            titleBar.setVisibility(noteAvailable ? View.GONE : View.VISIBLE);
            wordBar.setVisibility(noteAvailable ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Masks the example sentence the same way maskDefinition masks the definition.
     */
    void maskExample(boolean maskedState) {
        try {
            if (maskedState) {
                String masked = wordData.example.replaceAll("(?i)"
                        + Pattern.quote(wordText.getText().toString()), ".....");
                examText.setText(masked);
            } else {
                examText.setText(wordData.example);
            }
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
            examText.setText(wordData.example);
        }
    }

    /**
     * With imageMode 0 this is the first load, and it may use the network. Then, while no load has
     * started, the panel folds: at once for imageMode 2, whose loads cannot reach the network, and
     * after 2 seconds otherwise. The delayed task rechecks the flag in case a load started in the
     * meantime.
     */
    private void showPicture() {
        if (imageMode == 0) {
            try {
                ImageLoader.getInstance().denyNetworkDownloads(false);
                ImageLoader.getInstance().handleSlowNetwork(true);
                if (prefs.getBoolean("8dONqfgvNF0s", false))
                    ImageLoader.getInstance().displayImage(imageUrl, picImage, imageOptions, imageListener);
                else
                    ImageLoader.getInstance().displayImage(imageUrl, picImage, imageListener);
            } catch (Exception e) {
                picImage.setBackgroundResource(R.drawable.loading_failed);
                picImage.setVisibility(View.GONE);
            } catch (OutOfMemoryError m) {
                prefs.edit().putBoolean("8dONqfgvNF0s", true).apply();
            }
        }

        if (picAutoDownload) {
            if (imageMode == 2) {
                animateClose(picView);
            } else {
                Runnable closeTask = new Runnable() {
                    @Override
                    public void run() {
                        if (picAutoDownload) animateClose(picView);
                    }
                };
                if (handler == null) handler = new Handler();
                handler.postDelayed(closeTask, 2000);
            }
        }
    }


    /**
     * onPause drops the image, so a page that resumes with a visible picture bar loads it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (picBar.getVisibility() == View.VISIBLE && imagesAllowed) {
            downloadPicture();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the view's reference to the bitmap while paused.
        picImage.setImageDrawable(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_download_img:
                if (imagesAllowed) downloadPicture();
                return true;
            case R.id.menu_edit:
                // Opens the edit dialog with the stored edit, or with the book data when there is
                // none. A null dialog means it could not be shown, and a notice asks to try again.
                int wordIndex = (bookNum - 1) * 600 + ((unitId - 1) * 20) + wordId;
                EditedWord editedWord = db.getEditedCard(wordIndex);
                if (EditWordDialog.newInstance((FragmentActivity) activity,
                        wordIndex, editedWord == null ? wordData : editedWord) == null)
                    Crouton.makeText(getActivity(), R.string.close_try_again,
                            CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                return true;
            case R.id.menu_report:
                // Reporting is allowed once the stored next-report time has passed. With no stored
                // time the default is now, which passes the check.
                Long timeNow = (new Date()).getTime();
                if (prefs.getLong("SqUzgsbfaSuwp9", timeNow) <= timeNow) {
                    if (ReportWordDialog.newInstance((FragmentActivity) activity,
                            wordData.word, bookNum + "." + unitId + "." + wordId) == null)
                        Crouton.makeText(getActivity(), R.string.close_try_again,
                                CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                } else {
                    Crouton.makeText(getActivity(), R.string.report_later,
                            CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                }
                return true;
            case R.id.menu_share:
                // The shared text uses the book data even when an edit exists.
                String shareText = getString(R.string.word) + " : " + wordData.word
                        + " [" + wordData.type + "]" + "\n"
                        + getString(R.string.pronounce) + " : " + wordData.pronounce + "\n"
                        + getString(R.string.meaning) + " : " + wordData.meaning
                        + "\n" + getString(R.string.definition) + " : "
                        + wordData.definition + "\n" + getString(R.string.example)
                        + " : " + wordData.example + "\n"
                        + getString(R.string.example_meaning) + " : "
                        + wordData.exampleMeaning + "\n" + "-----" + "\n"
                        + getString(R.string.app_market_address) + "\n"
                        + "Telegram channel : "
                        + getString(R.string.co_telegram_address);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "Share via : "));
                return true;
            default:
                return false;
        }
    }

    /**
     * Fills each grade button with the interval the scheduler gives for that grade. Loop index 0
     * maps to grade 0 and indices 1 to 4 map to grades 2 to 5, matching the buttons. A word with
     * no card row is scheduled as a new LearningData.
     */
    private void updateEvalIntervals(int index, int book) {
        LearningData card = db.getCard(index, book);

        if (card == null)
            card = new LearningData();

        if (getActivity() == null) return;

        for (int i = 0; i < 5; i++) {
            int buttonGrade = i == 0 ? 0 : i + 1;
            setEvalButtonText(i, TimeUtil.formatInterval(getActivity(),
                    scheduler.schedule(card, buttonGrade, false).getIntervalDays()));
        }
    }

    /**
     * Clears all checks, then checks one button. Grades 0 and 1 both map to the first button, and
     * grades 2 to 5 map to index grade - 1, so 3 checks the hard button at index 2. -1 and grades
     * above 5 leave none checked.
     */
    void updateEvalChecked(int grade) {
        for (EvalButton b : evalButtons)
            b.setChecked(false);

        if (grade == -1)
            return;

        if (grade == 0) {
            evalButtons[grade].setChecked(true);
        } else if (grade <= 5) {
            evalButtons[grade - 1].setChecked(true);
        }
    }

    /**
     * Forces the image visible at wrap-content height and loads it with the network allowed,
     * whatever imageMode is. The menu item, the download button and onResume use it. A failure
     * hides the image, and an out-of-memory error switches later loads to the reduced-memory
     * options.
     */
    private void downloadPicture() {
        try {
            if (picImage.getVisibility() == View.GONE) {
                picImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                picImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                picImage.setVisibility(View.VISIBLE);
            }
            ImageLoader.getInstance().denyNetworkDownloads(false);
            ImageLoader.getInstance().handleSlowNetwork(true);
            if (prefs.getBoolean("8dONqfgvNF0s", false))
                ImageLoader.getInstance().displayImage(imageUrl, picImage, imageOptions, imageListener);
            else
                ImageLoader.getInstance().displayImage(imageUrl, picImage, imageListener);
        } catch (Exception e) {
            picImage.setBackgroundResource(R.drawable.loading_failed);
            picImage.setVisibility(View.GONE);
        } catch (OutOfMemoryError m) {
            prefs.edit().putBoolean("8dONqfgvNF0s", true).apply();
        }
    }

    /**
     * Expands from 0 while fading in. The height follows the measured height but never exceeds
     * word_pic_layout_max_height, and the last frame always sets maxHeight, even for a shorter
     * picture.
     */
    private static void animateOpen(View v) {
        // The measured height is the target the animation grows toward. The height is set to 0
        // before the view turns visible, so it does not appear at full size first.
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        int maxHeight = v.getContext().getResources()
                .getDimensionPixelOffset(R.dimen.word_pic_layout_max_height);

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                t.setAlpha(interpolatedTime);

                // With a target of 200 px and a maximum of 400 px, the height at half time is 100
                // px.
                if (targetHeight * interpolatedTime < maxHeight)
                    v.getLayoutParams().height = interpolatedTime == 1
                            ? maxHeight
                            : (int) (targetHeight * interpolatedTime);
                else
                    v.getLayoutParams().height = maxHeight;
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration is one millisecond per density-independent pixel: 300 px on a density-2
        // screen takes 150 ms.
        animation.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);

    }

    /**
     * Shrinks from the current measured height to 0 while fading out, and marks the view GONE on
     * the last frame. With a starting height of 300 px, a quarter of the way through the height is
     * 300 - 75 = 225 px. The duration follows the same density rule as animateOpen.
     */
    private static void animateClose(final View v) {

        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                t.setAlpha(1f - interpolatedTime);
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int) (initialHeight / v.getContext().getResources()
                .getDisplayMetrics().density));
        v.startAnimation(animation);

    }

    /**
     * Returns the row of the per-book table that matches the unit and word. If the database did
     * not open, it shows a toast, finishes the activity and returns null. Locale.ENGLISH keeps
     * ASCII digits in the table name and arguments under any device locale, so book 2 always gives
     * Book2.
     */
    private Cursor queryWordCursor() {
        DatabaseManager dbm = DatabaseManager.getInstance(getActivity());
        SQLiteDatabase database = dbm.openDatabase();

        if (database == null && getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.database_fail, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        Cursor wordCursor = null;
        if (database != null)
            wordCursor = database.query(String.format(Locale.ENGLISH, "Book%d", bookNum),
                    null, "UnitID = ? AND WordID = ?",
                    new String[]{String.format(Locale.ENGLISH, "%d", unitId),
                            String.format(Locale.ENGLISH, "%d", wordId)},
                    null, null, null);
        return wordCursor;
    }

    /**
     * Parses the extras JSON into WordInfo items with Gson and binds them to the recycler. Any
     * exception, such as malformed JSON, is logged, and false tells the caller to hide the bar.
     */
    private boolean setupExtraRecycler(String json) {
        try {
            Type collectionType = new com.google.gson.reflect.TypeToken<List<WordInfo>>() {
            }.getType();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            List<WordInfo> wordInfoList = gson.fromJson(json, collectionType);
            WordAdapter adapter = new WordAdapter(wordInfoList, fontSize, selectionCallback, this);

            if (getActivity() != null) {
                // With nested scrolling off, the page's ScrollView carries the list's motion. The
                // decoration adds 5 dp between rows.
                extraRecycler.setNestedScrollingEnabled(false);
                extraRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                extraRecycler.setAdapter(adapter);
                extraRecycler.setHasFixedSize(false);
                extraRecycler.addItemDecoration(new com.dordario.eew.libraries.advRecyclerView.SpacingItemDecoration(
                        AppUtils.dpToPx(getActivity(), 5)));
            }

            return true;
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
            return false;
        }
    }

    /**
     * Puts the button's current label in bold above the interval in small type. For the label Hard
     * and the period 3 days the markup is <b>Hard</b><br /><small>3 days</small>. A null period
     * leaves the button unchanged.
     */
    private void setEvalButtonText(int index, CharSequence period) {
        if (period == null) return;
        String html = evalButtons[index].getText() + "</b><br /><small>" + period + "</small>";
        html = "<b>" + html;
        evalButtons[index].setBothTexts(Html.fromHtml(html));
    }

    /**
     * Follows the picture load. A start clears picAutoDownload and hides the download button,
     * success opens the panel, and a failure shows the download button or a failed image and may
     * schedule the panel to close.
     */
    private class WordImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        /**
         * URIs this listener has completed at least once; the fade-in plays only on the first
         * completion for each URI.
         */
        final List<String> loadedUris = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);
            picAutoDownload = false;
            downloadBtn.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            // An IO error shows the failed image and re-arms picAutoDownload. An out-of-memory
            // failure turns on the reduced-memory options, re-arms the flag and offers the
            // download button. Any other failure offers the button and defers to the base
            // listener.
            if (failReason.getType() == com.nostra13.universalimageloader.core.assist.FailReason.FailType.IO_ERROR) {
                ImageView image = (ImageView) view;
                image.setImageDrawable(null);
                image.setImageResource(R.drawable.loading_failed);
                picAutoDownload = true;
            }
            else if (failReason.getType() == com.nostra13.universalimageloader.core.assist.FailReason.FailType.OUT_OF_MEMORY) {
                prefs.edit().putBoolean("8dONqfgvNF0s", true).apply();
                picAutoDownload = true;
                downloadBtn.setVisibility(View.VISIBLE);
            } else {
                downloadBtn.setVisibility(View.VISIBLE);
                super.onLoadingFailed(imageUri, view, failReason);
            }

            // Except with imageMode 1, a failed load folds the panel after 2 seconds.
            if (imageMode != 1) {
                Runnable closeTask = new Runnable() {
                    @Override
                    public void run() {
                        animateClose(picView);
                    }
                };
                if (handler == null) handler = new Handler();
                handler.postDelayed(closeTask, 2000);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                    picAutoDownload = false;
                }

                // A completed load opens the panel if it is not already shown.
                if (!picView.isShown())
                    animateOpen(picView);

                downloadBtn.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Binds each parsed WordInfo to a row with its type and definition, then its synonyms and
     * antonyms. Text size, the translate callback and the focus listener do not vary by row, so
     * they are set once per view holder.
     */
    private static class WordAdapter extends RecyclerView.Adapter<WordAdapter.WordViewHolder> {

        private List<WordInfo> items;
        private int textSize;
        private ActionMode.Callback selectionCallback;
        private View.OnFocusChangeListener focusListener;

        public WordAdapter(List<WordInfo> items, int textSize,
                           ActionMode.Callback selectionCallback,
                           View.OnFocusChangeListener focusListener) {
            this.items = items;
            this.textSize = textSize;
            this.selectionCallback = selectionCallback;
            this.focusListener = focusListener;
        }

        @Override
        public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.word_extra_row, parent, false);
            return new WordViewHolder(v);
        }

        @Override
        public void onBindViewHolder(WordViewHolder holder, int position) {
            WordInfo item = items.get(position);

            SpannableStringBuilder synonymText = new SpannableStringBuilder("Synonyms: ");
            SpannableStringBuilder antonymText = new SpannableStringBuilder("Antonyms: ");

            // Both labels have 8 letters before the colon, so a span from 0 to 8 bolds the word
            // but not the colon and space.
            synonymText.setSpan(new StyleSpan(Typeface.BOLD), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            antonymText.setSpan(new StyleSpan(Typeface.BOLD), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.defView.setText(String.format(Locale.ENGLISH,
                            "(%s) %s", item.getType(), item.getDefinition()));
            // buildList(0) supplies the text after the synonyms label, and buildList(1) the text
            // after the antonyms label.
            holder.synonymView.setText(synonymText.append(item.buildList(0)));
            holder.antonymView.setText(antonymText.append(item.buildList(1)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        class WordViewHolder extends RecyclerView.ViewHolder {

            TextView defView;
            TextView synonymView;
            TextView antonymView;

            WordViewHolder(View root) {
                super(root);
                defView = (TextView) root.findViewById(R.id.word_extra_def);
                defView.setTextSize(textSize);
                defView.setCustomSelectionActionModeCallback(selectionCallback);
                defView.setOnFocusChangeListener(focusListener);

                synonymView = (TextView) root.findViewById(R.id.word_extra_synonym);
                synonymView.setTextSize(textSize);
                synonymView.setCustomSelectionActionModeCallback(selectionCallback);
                synonymView.setOnFocusChangeListener(focusListener);

                antonymView = (TextView) root.findViewById(R.id.word_extra_antonym);
                antonymView.setTextSize(textSize);
                antonymView.setCustomSelectionActionModeCallback(selectionCallback);
                antonymView.setOnFocusChangeListener(focusListener);
            }
        }
    }

    /**
     * Callbacks the hosting activity has to provide.
     */
    public interface WordFragInterface {
        /**
         * This class passes playAll for the whole sound, or a range from selectMin to selectMax.
         * playSelection is true only for the example segment, where both bounds are exampleStart.
         */
        void playSound(boolean playAll, boolean playSelection, int selectMin, int selectMax);
        /**
         * Called with true on each touch-down on the page's scroll view.
         */
        void onScrollTouched(boolean down);
        /**
         * Receives the clicked grade button after its check state has been updated.
         */
        void evalBtns(View v);
        void stopSound();
    }

    /**
     * Remembers the last text view to gain focus, and the translate action reads its selection.
     * Losing focus does not clear it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            focusedText = (TextView) v;
        }
    }

    /**
     * Defaults to all visible when nothing is stored. As an initialised field, it holds these
     * values before onCreateView reads the preference.
     */
    private Boolean[] pageVisibility = {true, true, true};

    /**
     * Reads the grade from column 5 of the stats table for the given book and index, then checks
     * its button.
     */
    void loadCardStats(BookDatabase db, int book, int wordId) {
        grade = db.getIntColumn("card_stats_table",
                BookDatabase.STATS_COLUMNS, wordId, book, 5);
        updateEvalChecked(grade);
    }

    /**
     * A null text hides the badge. Otherwise the badge is shown, with large text on tablets as in
     * onCreateView.
     */
    void setBadgeText(String text) {
        if (text != null) {
            intervalBadge.setText(text);
            if (getActivity() != null && AppUtils.isTablet(getActivity()))
                intervalBadge.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            intervalBadge.show();
        } else {
            intervalBadge.setVisibility(View.GONE);
        }
    }

    /**
     * State 0 uses the learned background and state 1 the learning one; other values keep the
     * current background.
     */
    void setTitleBackgroundByState(int state) {
        if (state == 0)
            titleBar.setBackgroundResource(R.drawable.word_learned_layout_bg);
        else if (state == 1)
            titleBar.setBackgroundResource(R.drawable.word_learning_layout_bg);
    }

    void setDefaultTitleBackground() {
        titleBar.setBackgroundResource(R.drawable.word_title_layout_bg);
    }

    /**
     * Does the same as the edit menu item, for callers outside the options menu.
     */
    void openEditDialog() {
        int wordIndex = (bookNum - 1) * 600 + ((unitId - 1) * 20) + wordId;
        EditedWord editedWord = db.getEditedCard(wordIndex);
        if (EditWordDialog.newInstance((FragmentActivity) activity,
                wordIndex, editedWord == null ? wordData : editedWord) == null)
            Crouton.makeText(getActivity(), R.string.close_try_again,
                    CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
    }

    /**
     * With true and an existing button, performClick runs onClick and reveals the page. false only
     * updates the flag.
     */
    void setAnswerShown(boolean shown) {
        answerShown = shown;
        if (shown && showAnswerBtn != null) showAnswerBtn.performClick();
    }

    /**
     * Reads the grade from column 3 of the card table, then checks its button.
     */
    public void loadCardSchedule(BookDatabase db, int book, int wordId) {
        grade = db.getIntColumn("card_table",
                BookDatabase.CARD_COLUMNS, wordId, book, 3);
        updateEvalChecked(grade);
    }

    /**
     * A non-empty note shows the note bar. While the cue is up, the note counts as available only
     * in mode 7; after the reveal it follows option 7. setNoteVisible then redoes the note cue
     * only if the answer is not yet revealed.
     */
    public void showWordData(EditedWord editedWord) {
        meanText.setText(String.format(" %s", editedWord.meaning));
        typeText.setText(String.format(" (%s)", editedWord.type));
        pronounceText.setText(String.format("[%s]", editedWord.pronounce));

        persianExampleText.setText(String.format(" %s", editedWord.exampleMeaning));
        if (!editedWord.note.isEmpty()) {
            noteText.setText(editedWord.note);
            noteBar.setVisibility(View.VISIBLE);
            if (!answerRevealed) {
                if (cardState == 7)
                    noteAvailable = true;
            } else {
                noteAvailable = settings.getOption7();
            }
        } else {
            noteBar.setVisibility(View.GONE);
            noteAvailable = false;
        }

        setNoteVisible(!answerRevealed);
    }

    /**
     * Puts the book data back into the fields an edit can change and hides the note bar.
     */
    public void refreshWordData() {
        meanText.setText(String.format(" %s", wordData.meaning));
        typeText.setText(String.format(" (%s)", wordData.type));
        pronounceText.setText(String.format("[%s]", wordData.pronounce));

        persianExampleText.setText(String.format(" %s", wordData.exampleMeaning));
        noteText.setText(wordData.note);
        noteBar.setVisibility(View.GONE);
        noteAvailable = false;
        // Only the note cue (mode 7) gives the bars back; other cues keep the headword hidden.
        setNoteVisible(!answerRevealed && cardState == 7);
    }

    /**
     * In mode 3 the headword is hidden, so selecting the card plays the title segment and the
     * learner hears the word as the cue.
     */
    public void notifyCardSelected() {
        if (cardState == 3 && callback != null && wordData != null)
            callback.playSound(false, false, 0, wordData.definitionStart);
    }

    /**
     * Plays this word's whole sound through the host, as a long press on the title does.
     */
    public void playAudio() {
        if (callback != null) callback.playSound(true, false, 0, 0);
    }

    /**
     * Stops the sound the host is playing for this word.
     */
    public void stopAudio() {
        if (callback != null) callback.stopSound();
    }

    /**
     * Adds a translate item with id 651 to the text-selection toolbar and removes select-all. The
     * item sends the selected text to the dictionary chosen in preferences.
     */
    private ActionMode.Callback selectionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem item = menu.add(Menu.NONE, 651, Menu.NONE,
                    R.string.menu_trans);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (getActivity() != null) {
                item.setIcon(new com.mikepenz.iconics.IconicsDrawable(getActivity(),
                        GoogleMaterial.Icon.gmd_g_translate)
                        .sizeDp(24).color(Color.WHITE));
            }
            menu.removeItem(android.R.id.selectAll);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 651:
                    final Bundle dialogArgs = new Bundle();
                    dialogArgs.putStringArray("entries", getResources()
                            .getStringArray(R.array.translate));
                    dialogArgs.putString("title", getResources()
                            .getString(R.string.setting_choose_trans_title));
                    dialogArgs.putString("key", "85v6E0xiQqmS");
                    dialogArgs.putBoolean("translate_dialog", true);

                    CharSequence txt = "";

                    // 0 opens Google Translate, 1 and 2 open other dictionary apps, 3 opens the
                    // in-app search, and any other value only copies the text.
                    int dict = prefs.getInt("85v6E0xiQqmS", 0);

                    // If no text view has taken focus yet, the NullPointerException is caught and
                    // the text stays empty.
                    try {
                        if (focusedText.isFocused()) {

                            final int start = focusedText.getSelectionStart();

                            final int end = focusedText.getSelectionEnd();

                            // Start and end are ordered and clamped at 0. A selection dragged
                            // backwards has its end before its start, and a view with no selection
                            // returns -1.
                            int min = Math.max(0, Math.min(start, end));
                            int max = Math.max(0, Math.max(start, end));

                            txt = focusedText.getText().subSequence(min, max);
                        }

                    } catch (NullPointerException ee) {
                    }

                    if (getActivity() == null) return true;

                    if (dict == 0) {
                        try {
                            String sourceLang = "en";
                            String targetLang = "fa";
                            // The meaning and Persian example texts translate from Persian to
                            // English; every other field translates from English to Persian.
                            final int viewId = focusedText != null ? focusedText.getId() : 0;
                            if (viewId == R.id.word_mean || viewId == R.id.word_Persian_example) {
                                sourceLang = "fa";
                                targetLang = "en";
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The intent targets the Translate app package with a mobile translate
                            // URL. Without the app, the ActivityNotFoundException path offers
                            // another dictionary.
                            intent.setPackage("com.google.android.apps.translate");
                            intent.setData(new Uri.Builder()
                                    .scheme("http")
                                    .authority("translate.google.com")
                                    .path("/m/translate")
                                    .appendQueryParameter("q", txt.toString())
                                    .appendQueryParameter("tl", targetLang)
                                    .appendQueryParameter("sl", sourceLang)
                                    .build());
                            startActivity(intent);
                        } catch (ActivityNotFoundException n) {
                            app.logging.AppLogger.logException(n);
                            Crouton.makeText(getActivity(), R.string.no_dictionary,
                                    CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();

                            // When the chosen dictionary is missing, a list dialog built from dialogArgs,
                            // which carries the same preference key, offers another choice.
                            ListDialog.newInstance(getActivity(), dialogArgs);
                        } catch (Exception e) {
                            app.logging.AppLogger.logException(e);
                        }
                    } else if (dict == 2) {
                        // Fastdic search
                        try {
                            // The selected text is appended to a custom URI scheme that the chosen
                            // dictionary app handles.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("fastdic://word/" + txt));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(intent);
                        } catch (ActivityNotFoundException n) {
                            Crouton.makeText(getActivity(), R.string.no_dictionary,
                                    CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                            ListDialog.newInstance(getActivity(), dialogArgs);
                        } catch (Exception e) {
                            app.logging.AppLogger.logException(e);
                        }
                    } else if (dict == 3) {
                        // Opens the app's own search with the selection as the query, using the
                        // app's screen transition.
                        Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                        searchIntent.putExtra("search_query", txt.toString());
                        getActivity().startActivity(searchIntent);
                        getActivity().overridePendingTransition(R.anim.open_next,
                                R.anim.close_main);
                    } else {
                        // Every choice other than 0, 2 and 3 copies the selection to the
                        // clipboard. Choice 1 also sends it as plain text to a specific dictionary
                        // package.
                        ClipboardManager clipboard =
                                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Translate", txt);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                        if (dict == 1) {
                            try {
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setPackage("cn.ssdl.bluedict");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                                startActivity(sendIntent);
                            } catch (ActivityNotFoundException e) {
                                Crouton.makeText(getActivity(), R.string.no_dictionary,
                                        CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                                ListDialog.newInstance(getActivity(), dialogArgs);
                            } catch (Exception e) {
                                app.logging.AppLogger.logException(e);
                            }
                        }
                    }

                    // Closing the action mode ends the selection after any choice.
                    mode.finish();

                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

    };

}
