/*
 * Searches word entries, finds where each hit sits by book, unit and word number, lists the hits
 * and opens the chosen word's unit. Queries arrive through search intents, intent extras or the
 * action-bar SearchView, and all of them pass through handleIntent into search. The text direction
 * of the query picks the path. Left-to-right text is matched against the word table. Right-to-left
 * text is matched against meanings in the edited-cards table and then in the six Book tables,
 * skipping words already found. Hits fill four parallel lists that the click handler and the list
 * adapter read by position.
 */
package com.dordario.eew.view.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.unit.UnitActivity;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.logging.AppLogger;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * SearchActivity does search from database()
 */
public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    /**
     * meanings, bookIds, unitIds and wordIds are parallel lists: row i of the result list uses
     * element i of each, so every add must append to all four together.
     */
    private ArrayList<String> meanings;
    private ArrayList<Integer> bookIds;
    private ArrayList<Integer> unitIds;
    private ArrayList<Integer> wordIds;
    /**
     * Holds the word numbers found in the edited-cards table, in the same numbering that
     * searchBook computes, so Book rows for those words are not listed twice.
     */
    private ArrayList<Integer> matchedIds;

    private ListView resultList;

    private ResultAdapter resultAdapter;
    private Crouton notice;

    @SuppressLint("ResourceAsColor")
    private final CroutonStyle croutonStyle = new CroutonStyle.Builder().setBackgroundColor(R.color.light_gray)
            .setTextColor(R.color.black).setTextAppearance(android.R.style.TextAppearance_Medium_Inverse).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).build();
    /**
     * hasResults gates item clicks, so rows are acted on only after a search that found something.
     * fromView means the screen was opened to show the search hint rather than to run a query.
     */
    private boolean hasResults = false;
    private boolean fromView = false;
    private boolean updateRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.search_result);
        drawerEnabled = false;
        super.onCreate(savedInstanceState);

        meanings = new ArrayList<>();
        bookIds = new ArrayList<>();
        unitIds = new ArrayList<>();
        wordIds = new ArrayList<>();
        matchedIds = new ArrayList<>();

        // Checked once at creation; while an update is required, clicking a result only shows an
        // alert.
        if (new AppPreferences(getApplicationContext()).isAppUpdateRequired()) {
            updateRequired = true;
        }

        fromView = getIntent().getBooleanExtra("view", false);

        resultList = findViewById(R.id.search_list);
        resultList.setSelector(R.drawable.list_bg_selector);
        resultList.setDivider(getResources().getDrawable(
                R.drawable.abc_list_divider_holo_light));
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (hasResults) {
                    if (!updateRequired) {
                        try {
                            // isUnitValid is passed the book number of the clicked row; when it
                            // returns false, or the database throws, an alert is shown instead of
                            // opening the unit.
                            if (DatabaseSetup.isUnitValid(SearchActivity.this, bookIds.get(position))) {
                                Intent intent = new Intent();
                                intent.putExtra("search", true);
                                // NO_HISTORY keeps the unit screen off the back stack once the
                                // user leaves it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.putExtra("book_num", bookIds.get(position));
                                intent.putExtra("unit_id", unitIds.get(position));
                                // The word ID is sent one lower than stored, so stored word 5 is
                                // sent as 4.
                                intent.putExtra("word_id", wordIds.get(position) - 1);
                                intent.setClass(SearchActivity.this, UnitActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            } else {
                                Crouton.clearCroutonsForActivity(SearchActivity.this);
                                Crouton.makeText(SearchActivity.this, R.string.no_database_error,
                                        CroutonStyle.ALERT).setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.STANDARD).show();
                            }
                        } catch (SQLiteException e) {
                            Crouton.clearCroutonsForActivity(SearchActivity.this);
                            Crouton.makeText(SearchActivity.this, R.string.database_error,
                                    CroutonStyle.ALERT).setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.STANDARD).show();
                        }
                    } else {
                        Crouton.clearCroutonsForActivity(SearchActivity.this);
                        Crouton.makeText(SearchActivity.this, R.string.update_app_to_run,
                                CroutonStyle.ALERT).setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.STANDARD).show();
                    }
                }
            }
        });

        // The list stays hidden until a search produces results.
        resultList.setVisibility(View.GONE);

        // Get the intent, verify the action and get the query
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the one that removes the view extra in
        // search, act on the new intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            String query = null;
            // Both the platform search action and the Google search action carry the text under
            // the query extra.
            if (Intent.ACTION_SEARCH.equals(intent.getAction())
                    || "com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                query = intent.getStringExtra("query");
            } else if (intent.getExtras() != null) {
                // Other intents with extras, including the ones built by onQueryTextSubmit, carry
                // the text under search_query; an intent with no extras at all stops here.
                query = intent.getExtras().getString("search_query");
            } else {
                return;
            }
            // A null query reaches search() only to show the hint of a "view" opening. A
            // whitespace-only query becomes empty and matches every row through LIKE '%%'.
            if (query != null) {
                try {
                    query = query.trim();
                } catch (Exception e) {
                    AppLogger.log(e);
                }
            }
            if (query != null || fromView) {
                search(query);
            }

        } catch (Exception e) {
            AppLogger.log(e);
        }
    }

    /**
     * @param query the input string to search meaning of it in database
     */
    private void search(String query) {

        // While fromView is set, any query is ignored and only the hint is shown. Removing the
        // extra and clearing the flag make the next call run a real search.
        if (fromView) {
            Crouton.clearCroutonsForActivity(SearchActivity.this);
            notice = Crouton.makeText(SearchActivity.this, R.string.make_search,
                    croutonStyle, R.id.crouton_viewg);
            notice.setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.EXTENDED).show();
            getIntent().removeExtra("view");
            fromView = false;
        } else {
            // Clearing the lists also empties the current ResultAdapter, because an ArrayAdapter
            // built from a list works on that same list.
            hasResults = false;
            SQLiteDatabase db = DatabaseManager.getInstance(
                    this).openDatabase();
            meanings.clear();
            bookIds.clear();
            wordIds.clear();
            unitIds.clear();
            matchedIds.clear();
            try {
                Cursor cursor = null;

                // The base direction comes from the first strongly directional character and
                // defaults to left-to-right, so digits or an empty query take the word-table path.
                Bidi bidi = new Bidi(query, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                if (!bidi.baseIsLeftToRight()) {
                    // Edited cards are read from a separate database reached through BookDatabase,
                    // while the Book tables are read from db.
                    BookDatabase helper = BookDatabase.getInstance(this);
                    android.database.sqlite.SQLiteDatabase database = helper.getReadableDatabase();
                    try {
                        cursor = database.query("edited_cards_table", new String[]{"WordID, Meaning"}, "Meaning LIKE ?", new String[]{
                                String.format(Locale.ENGLISH, "%%%s%%", query)
                        }, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                do {
                                    // WordID is one running number with 600 per book and 20 per
                                    // unit. For example, WordID 645 gives id 644, book 644/600+1 =
                                    // 2, unit 44/20+1 = 3 and word 44%20+1 = 5.
                                    int id = cursor.getInt(cursor.getColumnIndex("WordID")) - 1;
                                    bookIds.add(id / 600 + 1);
                                    unitIds.add((id % 600 / 20) + 1);
                                    wordIds.add((id % 600 % 20) + 1);
                                    meanings.add(cursor.getString(cursor.getColumnIndex("Meaning")));
                                    // Stores the original WordID (645 in the example), which
                                    // matches the id that searchBook rebuilds from book 2, unit 3,
                                    // word 5.
                                    matchedIds.add(id + 1);
                                    hasResults = true;
                                }
                                while (cursor.moveToNext());
                                cursor.close();
                            } else {
                                cursor.close();
                            }
                        }
                    } catch (android.database.sqlite.SQLiteException e) {
                        AppLogger.log(e);
                        if (cursor != null) {
                            cursor.close();
                        }
                        // A failure here drops only the edited-card hits from the flag; the Book
                        // searches below still run and can set it again.
                        hasResults = false;
                    }

                    // Books 1 to 6 are each searched, and any book with matching rows sets the
                    // flag.
                    for (int i = 1; i <= 6; i++) {
                        hasResults |= searchBook(db, i, query);
                    }

                } else {
                    try {
                        // Left-to-right queries match only the Word column of the word table, and
                        // the book, unit and word numbers stored there are used directly.
                        cursor = db.query("word", new String[]{
                                "Word, BookID, UnitID, WordID"
                        }, "Word LIKE ?", new String[]{
                                String.format(Locale.ENGLISH, "%%%s%%", query)
                        }, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                do {
                                    bookIds.add(cursor.getInt(cursor.getColumnIndex("BookID")));
                                    unitIds.add(cursor.getInt(cursor.getColumnIndex("UnitID")));
                                    wordIds.add(cursor.getInt(cursor.getColumnIndex("WordID")));
                                    meanings.add(cursor.getString(cursor.getColumnIndex("Word")));
                                    hasResults = true;
                                }
                                while (cursor.moveToNext());
                                cursor.close();
                            } else {
                                cursor.close();
                            }
                        }
                    } catch (SQLiteException e) {
                        AppLogger.log(e);
                        if (cursor != null) {
                            cursor.close();
                        }
                        hasResults = false;
                    }
                }

                if (hasResults) {
                    if (!resultList.isShown()) {
                        resultList.setVisibility(View.VISIBLE);
                    }

                    // font type 1 selects the right-to-left font
                    resultAdapter = new ResultAdapter(this, R.layout.search_listview,
                            R.id.search_textview, meanings, bidi.baseIsLeftToRight() ? 0 : 1, bookIds, unitIds);

                    // Each successful search sets a new adapter over the same lists.
                    resultList.setAdapter(resultAdapter);
                } else {
                    // With no results, the old adapter, already emptied by the cleared lists, is
                    // told to refresh before the list is hidden.
                    if (resultAdapter != null)
                        resultAdapter.notifyDataSetChanged();
                    if (resultList.isShown()) {
                        resultList.setVisibility(View.GONE);
                    }
                    // The failure alert quotes the trimmed query between two string resources.
                    if (query != null) {
                        Crouton.clearCroutonsForActivity(this);
                        Crouton.makeText(this, getResources()
                                        .getString(R.string.search_fail1)
                                        + " '" + query + "' "
                                        + getResources().getString(R.string.search_fail2),
                                CroutonStyle.ALERT, R.id.crouton_viewg)
                                .setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.EXTENDED).show();
                    }
                }
            } catch (Exception e) {
                AppLogger.log(e);
            }
        }
    }

    /**
     * Searches the Meaning column of one BookN table and appends the rows whose rebuilt id is not
     * already in matchedIds. It returns true whenever the table had any matching row, even if
     * every row was skipped, and false when there are no rows or a database error occurs.
     */
    private boolean searchBook(SQLiteDatabase db, int bookNumber, String query) {

        Cursor cursor = null;
        try {

            cursor = db.query(String.format(Locale.ENGLISH, "Book%d", bookNumber), new String[]{
                    "Meaning, UnitID, WordID"
            }, "Meaning LIKE ?", new String[]{
                    String.format(Locale.ENGLISH, "%%%s%%", query)
            }, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {

                        int unit = cursor.getInt(cursor.getColumnIndex("UnitID"));
                        int word = cursor.getInt(cursor.getColumnIndex("WordID"));
                        // Rebuilds the running WordID: book 2, unit 3, word 5 gives 600 + 40 + 5 =
                        // 645.
                        int id = (bookNumber - 1) * 600 + ((unit - 1) * 20 + word);

                        // matchedIds holds only edited-card hits, so matches of the same word in
                        // more than one Book table are not filtered here.
                        if (!matchedIds.contains(id)) {
                            bookIds.add(bookNumber);
                            unitIds.add(unit);
                            wordIds.add(word);
                            meanings.add(cursor.getString(cursor.getColumnIndex("Meaning")));
                        }
                    }
                    while (cursor.moveToNext());
                    cursor.close();
                    return true;
                } else {
                    cursor.close();
                }
            }
            return false;
        } catch (SQLiteException e) {
            AppLogger.log(e);
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            ((EditText) searchView.findViewById(com.dordario.eew.R.id.search_src_text)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Focusing the search field hides the hint notice shown when the screen was
                    // opened for viewing.
                    if (hasFocus) {
                        if (notice != null) {
                            notice.hide();
                        }
                    }
                }
            });
            // Keeps the search field expanded instead of collapsed into an icon.
            searchView.setIconifiedByDefault(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false blocks the system search dialog, so the SearchView in the menu is used
        // instead.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Crouton.clearCroutonsForActivity(this);
        // A bare intent with only the search_query extra sends the text down the extras path of
        // handleIntent.
        Intent intent = new Intent();
        intent.putExtra("search_query", query);
        handleIntent(intent);
        // Returning false leaves the SearchView free to run its default submit handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Stop and destroy the search coutons when activity destroyed
     */
    @Override
    protected void onDestroy() {
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    /**
     * Shows each hit's text together with its book and unit numbers; the book and unit lists are
     * the activity's own lists, read by position alongside the text.
     */
    private static class ResultAdapter extends ArrayAdapter<String> {

        private int fontType;
        private Context context;
        private ArrayList<Integer> unitNumbers;
        private ArrayList<Integer> bookNumbers;

        /**
         * @param context      The current context.
         * @param resource     The resource ID for a layout file containing a layout to use when
         *                     instantiating views.
         * @param textViewResourceId The id of the TextView within the layout resource to be populated
         * @param objects      The objects to represent in the ListView.
         */
        public ResultAdapter(Context context, int resource, int textViewResourceId,
                             List<String> objects, int currentFontType, ArrayList<Integer> bookNumbers, ArrayList<Integer> unitNumbers) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
            fontType = currentFontType;
            this.bookNumbers = bookNumbers;
            this.unitNumbers = unitNumbers;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ResultHolder holder;

            String text = getItem(position);

            // A row is inflated only when no recycled view is given, and its three text views are
            // kept in a holder tag for reuse.
            if (convertView == null) {
                holder = new ResultHolder();
                LayoutInflater vi = LayoutInflater.from(context);
                rowView = vi.inflate(R.layout.search_listview, parent, false);
                holder.meaningView = rowView.findViewById(R.id.search_textview);
                holder.bookView = rowView.findViewById(R.id.search_book);
                holder.unitView = rowView.findViewById(R.id.search_unit);
                rowView.setTag(holder);
            } else {
                holder = (ResultHolder) rowView.getTag();
            }

            // Every row of one adapter uses the same font, chosen when the adapter is built.
            String fontAddress = fontType == 1
                    ? "Fonts4000/koodak.otf"
                    : "Fonts4000/roboto.otf";

            FontUtils.applyTypeface(holder.meaningView, fontAddress, context);
            holder.meaningView.setText(text);
            // The book and unit labels are fixed English text, not string resources.
            holder.bookView.setText(String.format(Locale.ENGLISH, "Book %d", bookNumbers.get(position)));
            holder.unitView.setText(String.format(Locale.ENGLISH, "Unit %d", unitNumbers.get(position)));
            return rowView;
        }

        private static class ResultHolder {
            TextView meaningView;
            TextView bookView;
            TextView unitView;
        }
    }
}
