/*
 * Displays one unit's reading and title from a Readings table, with the unit's vocabulary words
 * optionally bolded and a translation interleaved line by line under the reading. onCreateView
 * loads the stock text and lets a user-edited copy from BookDatabase replace the reading and
 * title. It then queries the unit's words and calls displayReading, which every later state change
 * also goes through. The hosting activity calls showEditMode and then one of saveEdits, cancelEdit
 * or resetReading; these share the reading, title and hasSaved fields to keep the viewer, the
 * editors and the translation views in step. Selecting text adds an action that sends the
 * selection to a translator, a dictionary, in-app search or the clipboard, picked by a stored
 * preference.
 */
package com.dordario.eew.view.unit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.util.TypefaceSpanCustom;
import com.dordario.eew.view.base.dialogs.ListDialog;
import com.dordario.eew.view.search.SearchActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Locale;

import app.logging.AppLogger;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Class which holds the reading of a single unit
 */
public class ReadingFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Together with bookNum this keys the Readings query, the per-book word table and the edited
     * copy kept in BookDatabase.
     */
    private int unitId;
    private int bookNum;
    private TextView titleView;
    private TextView contentView;
    private BookDatabase readingDb;
    private EditText readingEdit;
    private ViewSwitcher readingSwitcher;
    private ViewSwitcher titleSwitcher;
    private EditText titleEdit;
    /**
     * Words of this unit from the per-book table; filled before displayReading so they can be
     * bolded, and left empty when highlighting is off.
     */
    private ArrayList<String> words;
    private TextView titleTransView;
    private TextView contentTransView;
    private AppPreferences prefs;
    /**
     * True while a user-edited copy is shown; it sends displayReading to its plain-text branch and
     * keeps the separate translation view in use.
     */
    private boolean hasSaved;
    /**
     * Read once in onCreateView; every later redisplay passes the translation only when this is
     * true.
     */
    private boolean translateEnabled;
    /**
     * The last of titleView or contentView to gain focus, set by onFocusChange; the translate
     * action reads its selection.
     */
    private TextView focusedView;
    /**
     * Set in onAttach, which throws when the activity does not implement ReadingInterface, so
     * onClick can call it without a null check.
     */
    private ReadingInterface listener;
    private SQLiteDatabase database;
    /**
     * Currently shown reading and title: the stock text from loadReading, or the edited copy once
     * one is loaded or saved; cancelEdit resets the editors from these.
     */
    private String reading;
    private String title;
    /**
     * Translations always come from the stock Readings row; saving an edit never changes them.
     */
    private String titleTranslate;
    private String readingTranslate;

    /**
     * The ids go through the arguments Bundle, which the fragment keeps across recreation;
     * onCreateView reads them back under the same keys.
     */
    public static ReadingFragment newInstance(int bookNum, int unitId) {
        ReadingFragment fragment = new ReadingFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("book_num", bookNum);
        arguments.putInt("unit_id", unitId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reading, container, false);
        final Activity activity = getActivity();
        if (activity != null) {
            if (getArguments() != null) {
                // A missing unit id falls back to 1 and a missing book number to 0.
                unitId = getArguments().getInt("unit_id", 1);
                bookNum = getArguments().getInt("book_num");
            }

            prefs = new AppPreferences(activity);
            readingDb = BookDatabase.getInstance(getActivity());
            DatabaseManager manager = DatabaseManager.getInstance(getActivity());
            // Opened before loadReading, which uses it and, when it is null, shows a toast and
            // finishes the activity instead of reading.
            database = manager.openDatabase();
            Resources resources = activity.getResources();

            titleView = (TextView) root.findViewById(R.id.read_title);
            titleTransView = (TextView) root.findViewById(R.id.read_title_trans);
            contentView = (TextView) root.findViewById(R.id.read_content);
            contentTransView = (TextView) root.findViewById(R.id.read_content_translate);
            readingSwitcher = (ViewSwitcher) root.findViewById(R.id.reading_switcher);
            titleSwitcher = (ViewSwitcher) root.findViewById(R.id.reading_title_switcher);
            readingEdit = (EditText) root.findViewById(R.id.reading_edit_text);
            titleEdit = (EditText) root.findViewById(R.id.title_edit_text);

            words = new ArrayList<>();
            // whether translations are shown
            translateEnabled = prefs.isSettingEnabled(2);

            // Runs before the edited-reading lookup so that a saved edit can overwrite reading and
            // title while the two translations still come from the stock row.
            loadReading();

            ReadingModel editedReading = readingDb.getEditedReading(bookNum, unitId);
            hasSaved = editedReading != null;
            //if user had edited his reading before
            if (hasSaved) {
                reading = editedReading.reading;
                title = editedReading.title;
            }

            boolean supportBooks = !AppUtils.isAndroid411();
            if (prefs.isOnboardingShown() && supportBooks) { // load the unit's words to highlight them in the reading
                if (database == null) {
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.database_fail, Toast.LENGTH_LONG).show();
                    activity.finish();
                    return root;
                } else {
                    // Words sit in one table per book, e.g. bookNum 3 queries Book3;
                    // Locale.ENGLISH keeps the digits ASCII under locales that format numbers with
                    // other digits. The do-while reads the first row before testing, so it expects
                    // the unit to have at least one word.
                    Cursor cursor = database.query(String.format(Locale.ENGLISH, "Book%d", bookNum),
                            null, "UnitID = ?", new String[] {String.valueOf(unitId)},
                            null, null, null);
                    words.clear();
                    cursor.moveToFirst();
                    do {
                        words.add(cursor.getString(cursor.getColumnIndex("Word")));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }

            // A null translation makes displayReading show the reading alone, so translations are
            // passed only when enabled.
            displayReading(reading, translateEnabled ? readingTranslate : null, hasSaved);
            titleView.setText(title);
            titleTransView.setText(titleTranslate);
            // Titles get the stored size plus an increment, e.g. a stored 16 with an increment of
            // 2 gives 18sp titles over 16sp body text; the resource default applies when nothing
            // is stored.
            int desiredSize = prefs.readInt("NVi7yElzIVjAZdO6PKKx", resources.getInteger(R.integer.font_default));

            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSize + resources.getInteger(R.integer.font_increment));
            titleTransView.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSize + resources.getInteger(R.integer.font_increment));
            titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSize + resources.getInteger(R.integer.font_increment));
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSize);
            contentTransView.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSize);
            readingEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSize);

            FontUtils.applyTypeface(titleView, "Fonts4000/calibri_b.otf", activity);

            // The custom callback adds the translate item to the selection bar, and the focus
            // listener records which view the selection belongs to.
            titleView.setCustomSelectionActionModeCallback(actionModeCallback);
            titleView.setOnFocusChangeListener(this);

            contentView.setCustomSelectionActionModeCallback(actionModeCallback);
            contentView.setOnFocusChangeListener(this);

            //remove enters from title
            titleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //do nothing
                }

                // Walks from the end, so deleting a newline never shifts characters not yet
                // checked. For example "ab\n\ncd" becomes "abcd", whether the newlines were typed
                // or pasted. Each replace runs this watcher again on the shorter text, so the index
                // is kept within it.
                @Override
                public void afterTextChanged(Editable s) {
                    int length = s.length();
                    while (length > 0) {
                        if (s.subSequence(length - 1, length).toString().equals("\n")) {
                            s.replace(length - 1, length, "");
                        }
                        length = Math.min(length - 1, s.length());
                    }
                }
            });

            titleTransView.setVisibility(translateEnabled ? View.VISIBLE : View.GONE);
            // Unsaved readings interleave the translation into contentView, so the separate
            // translation view shows only for an edited reading or for a translation that could
            // not be interleaved (displayReading then gave that view its text).
            contentTransView.setVisibility((hasSaved || contentTransView.length() > 0) && translateEnabled ? View.VISIBLE : View.GONE);


            // The editors start with the text now shown, so showEditMode needs no further setup.
            readingEdit.setText(reading);
            FontUtils.applyTypeface(readingEdit, "Fonts4000/calibri.otf", getActivity());
            titleEdit.setText(title);
            FontUtils.applyTypeface(titleEdit, "Fonts4000/calibri_b.otf", getActivity());

            // Taps on either content view are forwarded to the activity through ReadingInterface.
            contentView.setOnClickListener(this);
            contentTransView.setOnClickListener(this);
        }
        return root;
    }

    @Override
    public void onClick(View v) {
        listener.onReadingClicked();
    }

    /**
     * Loads reading from database
     */
    private void loadReading() {
        if (database == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.database_fail, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        } else {
            // Takes the first row for this book and unit and fills all four text fields from it;
            // resetReading calls this again to discard edited text.
            Cursor cursor = database.query("Readings", null, "BookID = ? AND UnitID = ?",
                    new String[] {String.valueOf(bookNum), String.valueOf(unitId)}, null, null, null);

            cursor.moveToFirst();
            title = cursor.getString(cursor.getColumnIndex("Title"));
            titleTranslate = cursor.getString(cursor.getColumnIndex("TitleTranslate"));
            reading = cursor.getString(cursor.getColumnIndex("Reading"));
            readingTranslate = cursor.getString(cursor.getColumnIndex("ReadingTranslate"));
            cursor.close();
        }
    }

    /**
     * Shows the actual reading
     *
     * @param reading          reading text to show
     * @param readingTranslate translation shown line by line under the reading, or null
     * @param hasSaved         whether the reading was edited by the user
     */
    private void displayReading(String reading, String readingTranslate, boolean hasSaved) {
        boolean supportBooks = !AppUtils.isAndroid411();

        // Stock text gets bold markup and interleaving; an edited reading, in the else branch, is
        // shown as plain text with the whole translation in contentTransView.
        if (!hasSaved) {
            // The same two conditions decide in onCreateView whether the words list is filled, so
            // bolding only runs with words loaded.
            boolean wordsLinked = prefs.isOnboardingShown() && supportBooks;

            // formattedContent gathers the bold markup, while htmlContent keeps the untouched text
            // for the non-HTML paths.
            String formattedContent = reading;
            String htmlContent = reading;

            if (wordsLinked) {
                // make the unit's words bold
                try {
                    for (String word : words) {
                        // Each word is wrapped as written and again in lower case, e.g. with word
                        // "Abandon" the text "Abandon it; they abandon" becomes "<b>Abandon</b>
                        // it; they <b>abandon</b>".
                        formattedContent = formattedContent.replace(word, "<b>" + word + "</b>");
                        String lowerCaseWord = word.toLowerCase();
                        formattedContent = formattedContent.replace(lowerCaseWord, "<b>" + lowerCaseWord + "</b>");
                    }
                } catch (NullPointerException e) {
                    AppLogger.log(e);
                    formattedContent = reading;
                } catch (Exception e) {
                    prefs.putBoolean("atZlsmrs9RqD", false);
                    if (getActivity() != null) {
                        getActivity().recreate();
                    }
                    formattedContent = reading;
                }
            }

            if (readingTranslate != null && !readingTranslate.isEmpty()) {
                try {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // Line i of the reading is paired with line i of the translation, e.g. "A\nB"
                    // with "a\nb" builds A, a, B, b on four lines with each translation line
                    // colored. Any exception here, such as a translation with fewer lines than the
                    // reading, falls through to the catch below.
                    String[] lines = formattedContent.split("\n");
                    String[] translations = readingTranslate.split("\n");

                    // Red and no custom font are used when the fragment is detached, so the text
                    // can be built without an activity.
                    int color;
                    if (getActivity() != null) {
                        color = ContextCompat.getColor(getActivity(), R.color.reading_translate_color);
                    } else {
                        color = Color.RED;
                    }

                    Typeface koodak = null;
                    if (getActivity() != null) {
                        koodak = FontUtils.getTypeface("Fonts4000/koodak.otf", getActivity());
                    }

                    for (int i = 0; i < lines.length; i++) {
                        // When words are bolded, each line is parsed as HTML on its own, turning
                        // the <b> markup into bold spans; otherwise the line goes in as it is.
                        SpannableString line = new SpannableString(wordsLinked ? Html.fromHtml(lines[i]) : lines[i]);
                        builder.append(line).append("\n");

                        SpannableString translation = new SpannableString(translations[i]);
                        translation.setSpan(new ForegroundColorSpan(color), 0, translation.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (koodak != null) {
                            translation.setSpan(new TypefaceSpanCustom(koodak), 0, translation.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        builder.append(translation);
                        // No newline follows the last translation, so the text does not end with a
                        // blank line.
                        if (i != lines.length - 1) {
                            builder.append("\n");
                        }
                    }
                    contentView.setText(builder);
                    contentView.setLineSpacing(0, 1.3f);
                    // Cleared so that callers checking contentTransView.length() see the
                    // translation was interleaved and keep the separate view hidden.
                    contentTransView.setText(null);
                } catch (Exception e) {
                    AppLogger.log(e);
                    // Fallback: the reading alone in contentView, with newlines turned into <br>
                    // because Html.fromHtml drops plain line breaks, and the whole translation in
                    // the separate view.
                    contentView.setText(wordsLinked ? Html.fromHtml(formattedContent.replace("\n", "<br>")) : htmlContent);
                    contentTransView.setText(readingTranslate);
                    contentTransView.setVisibility(View.VISIBLE);
                }

            } else {
                // keep line breaks when rendering as html
                if (wordsLinked) {
                    formattedContent = formattedContent.replace("\n", "<br>");
                }
                contentView.setText(wordsLinked ? Html.fromHtml(formattedContent) : htmlContent);
            }

        } else {
            // For edited text the whole translation goes to the separate view, shown only when
            // there is one.
            if (readingTranslate != null && !readingTranslate.isEmpty()) {
                contentTransView.setText(readingTranslate);
                contentTransView.setVisibility(View.VISIBLE);
            } else {
                contentTransView.setVisibility(View.GONE);
            }
            contentView.setText(reading);
        }
    }

    /**
     * Switches the reading and its title to their editors
     */
    public void showEditMode() {
        // Both switchers move to their editors, and the translation views hide until saveEdits,
        // cancelEdit or resetReading restores them.
        readingSwitcher.showNext();
        titleSwitcher.showNext();
        titleTransView.setVisibility(View.GONE);
        contentTransView.setVisibility(View.GONE);
    }

    /**
     * Saves the edited reading to database
     */
    public void saveEdits() {
        // Empty editors fall back to the shown text, so saving blank fields never stores an empty
        // reading or title.
        String content = readingEdit.getText().toString();
        if (content.isEmpty()) {
            content = reading;
        }
        // This local shadows the title field; this.title refers to the loaded or last saved one.
        String title = titleEdit.getText().toString();
        if (title.isEmpty()) {
            title = this.title;
        }
        // hasSaved is set before displayReading so that the plain-text branch is taken and the
        // translation goes to the separate view.
        hasSaved = true;
        reading = content;
        this.title = title;
        displayReading(content, translateEnabled ? readingTranslate : null, hasSaved);
        titleView.setText(title);

        // Stored under book and unit, the same pair onCreateView passes to getEditedReading, so
        // the edit reappears on the next load.
        if (readingDb != null) {
            ReadingModel model = new ReadingModel();
            model.bookID = bookNum;
            model.unitID = unitId;
            model.title = title;
            model.reading = content;
            readingDb.saveEditedReading(model);
        }
        titleTransView.setVisibility(translateEnabled ? View.VISIBLE : View.GONE);
        // The separate view shows whenever translations are on, matching the saved-reading branch
        // of displayReading.
        contentTransView.setVisibility(translateEnabled ? View.VISIBLE : View.GONE);

        // These move back from the editors that showEditMode brought forward, so this method
        // expects edit mode to be showing.
        readingSwitcher.showPrevious();
        titleSwitcher.showPrevious();

        AppUtils.hideKeyboard(getContext(), readingEdit);
    }

    /**
     * Switches to view mode
     */
    public void cancelEdit() {
        // The editors are reset to the loaded or last saved reading and title, discarding what was
        // typed.
        readingSwitcher.showPrevious();
        titleSwitcher.showPrevious();
        readingEdit.setText(reading);
        titleEdit.setText(title);
        titleTransView.setVisibility(translateEnabled ? View.VISIBLE : View.GONE);
        // Same rule as in onCreateView: the separate view shows for a saved reading, or when
        // displayReading put a fallback translation into it.
        contentTransView.setVisibility((hasSaved || contentTransView.length() > 0) && translateEnabled ? View.VISIBLE : View.GONE);

        AppUtils.hideKeyboard(getContext(), readingEdit);
    }

    /**
     * Load original reading
     */
    public void resetReading() {
        // The edited copy is deleted first so onCreateView does not load it again; loadReading
        // then refills reading, title and both translations from the stock row.
        if (readingDb != null) {
            readingDb.deleteEditedReading(bookNum, unitId);
        }
        loadReading();

        // With hasSaved false, displayReading takes the bolded, interleaved branch again.
        hasSaved = false;
        displayReading(reading, translateEnabled ? readingTranslate : null, hasSaved);
        titleView.setText(title);
        titleTransView.setText(titleTranslate);
        readingEdit.setText(reading);
        titleEdit.setText(title);

        // Like saveEdits and cancelEdit, this moves back from the editors and so expects edit mode
        // to be showing.
        readingSwitcher.showPrevious();
        titleSwitcher.showPrevious();

        titleTransView.setVisibility(translateEnabled ? View.VISIBLE : View.GONE);
        // Unsaved readings carry the translation inside contentView, so the separate view shows
        // only for a translation that could not be interleaved.
        contentTransView.setVisibility(contentTransView.length() > 0 && translateEnabled ? View.VISIBLE : View.GONE);

        AppUtils.hideKeyboard(getContext(), readingEdit);
    }

    /**
     * Shared by titleView and contentView; adds a single translate item to the selection bar and
     * sends its click to the target chosen in preferences.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // 651 is the item id that onActionItemClicked checks; SHOW_AS_ACTION_ALWAYS keeps the
            // item out of the overflow menu.
            MenuItem item = menu.add(Menu.NONE, 651, 1, R.string.menu_trans);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (getActivity() != null) {
                item.setIcon(new IconicsDrawable(getActivity(),
                        GoogleMaterial.Icon.gmd_g_translate).sizeDp(24)
                        .color(Color.WHITE));
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == 651) {
                // This bundle is only passed to ListDialog when a chosen app cannot be started;
                // its key is the same preference that picks the branch below.
                Bundle bundle = new Bundle();
                bundle.putStringArray("entries", getResources().
                        getStringArray(R.array.translate));
                bundle.putString("title", getResources().
                        getString(R.string.setting_choose_trans_title));
                bundle.putString("key", "85v6E0xiQqmS");
                bundle.putBoolean("translate_dialog", true);

                // With nothing stored the choice is 0.
                int choice = prefs.readInt("85v6E0xiQqmS", 0);
                CharSequence selectedWord = "";
                try {
                    // Only a view that still holds focus is read, so a selection left behind in
                    // the other view is ignored.
                    if (focusedView != null && focusedView.isFocused()) {
                        int start = focusedView.getSelectionStart();
                        int end = focusedView.getSelectionEnd();
                        // Orders and clamps the bounds, e.g. start 12 and end 5 from a backward
                        // drag give 5..12, and -1 for no selection gives an empty 0..0 range.
                        int selectionStart = Math.max(0, Math.min(start, end));
                        int selectionEnd = Math.max(0, Math.max(start, end));
                        selectedWord = focusedView.getText().subSequence(
                                selectionStart, selectionEnd);
                    }
                } catch (NullPointerException e) {
                    //do nothing
                }

                // Choices 0 to 3 each open a different target and any other value only copies; for
                // 0 to 2 a missing app shows an alert and opens ListDialog to pick another.
                if (choice == 0) {
                    try {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW);
                        // Restricting the package makes startActivity throw
                        // ActivityNotFoundException when the Google Translate app is absent,
                        // rather than opening a browser; the query asks for English to Persian.
                        intent.setPackage("com.google.android.apps.translate");
                        intent.setData(new Uri.Builder()
                                .scheme("http")
                                .authority("translate.google.com")
                                .path("/m/translate")
                                .appendQueryParameter("q",
                                        selectedWord.toString())
                                .appendQueryParameter("tl", "fa") // to
                                .appendQueryParameter("sl", "en") // from
                                .build());
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.log(e);

                        Crouton.makeText(getActivity(), R.string
                                .no_dictionary, CroutonStyle.ALERT, R.id.crouton_viewg)
                                .setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.STANDARD).show();
                        ListDialog.newInstance(getActivity(), bundle);
                    } catch (Exception e) {
                        // Other start failures are only logged.
                        AppLogger.log(e);
                    }
                } else if (choice == 1) {

                    // The selection goes to the clipboard before the send, so it is copied even
                    // when the dictionary app is missing.
                    CharSequence substring = selectedWord;

                    // also copy the selection to the clipboard
                    if (getActivity() != null) {
                        ClipboardManager clipboard =
                                (ClipboardManager) getActivity().
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.
                                newPlainText("Translate", substring);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }

                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // ACTION_SEND restricted to one dictionary package, carrying the selection
                        // as EXTRA_TEXT.
                        intent.setPackage("cn.ssdl.bluedict");
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, substring);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Crouton.makeText(getActivity(), R.string
                                .no_dictionary, CroutonStyle.ALERT, R.id.crouton_viewg)
                                .setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.STANDARD).show();
                        ListDialog.newInstance(getActivity(), bundle);
                    } catch (Exception e) {
                        AppLogger.log(e);
                    }
                } else if (choice == 2) {
                    try {
                        // The selection is appended to a custom URI scheme; with no app handling
                        // it, startActivity throws ActivityNotFoundException.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fastdic://word/"
                                + selectedWord));
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Crouton.makeText(getActivity(), R.string
                                .no_dictionary, CroutonStyle.ALERT, R.id.crouton_viewg)
                                .setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.STANDARD).show();
                        ListDialog.newInstance(getActivity(), bundle);
                    } catch (Exception e) {
                        AppLogger.log(e);
                    }
                } else if (choice == 3) {
                    if (getActivity() != null) {
                        // In-app search gets the selection under "search_query"; the override sets
                        // the enter and exit animations for that switch.
                        Intent intent = new Intent(getActivity(), SearchActivity.class);
                        intent.putExtra("search_query", selectedWord.toString());
                        getActivity().startActivity(intent);

                        getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    }
                } else {
                    //copy
                    if (getActivity() != null) {
                        // Any other stored value copies the selection under the label "Translate".
                        ClipboardManager clipboard =
                                (ClipboardManager) getActivity().
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.
                                newPlainText("Translate", selectedWord);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                }
                // Only the translate item is consumed; returning false for others leaves them to
                // the system.
                mode.finish(); // Action picked, so close the CAB
                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Only focus gains are recorded; a view that later loses focus stays here, and the
            // isFocused check in the action callback skips it. The cast holds because only
            // titleView and contentView register this listener.
            focusedView = (TextView) v;
        }
    }

    /**
     * Handles activity clicks
     */
    public interface ReadingInterface {
        /**
         * Handles reading click
         */
        void onReadingClicked();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Failing fast here makes sure listener is set before any click reaches onClick.
        if (activity instanceof ReadingInterface) {
            listener = (ReadingInterface) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement ReadingInterface");
        }
    }
}
