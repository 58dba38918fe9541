/*
 * Lists the words of one book unit and reports taps to the host's WordSelectionListener. onCreate
 * reads the book, unit and search flag from the arguments. onCreateView then loads the words,
 * attaches WordAdapter, which colours each row from two database lookups, and sets up selection.
 * In two-pane layouts the list keeps a single checked row that UnitFragment also moves when its
 * pager changes page. In single-pane search mode the requested word is opened at once.
 */
package com.dordario.eew.view.unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.util.FontUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class WordListFragment extends Fragment {

    /**
     * Backing list shared with the adapter; it is cleared and refilled on each view creation.
     */
    private ArrayList<String> words = new ArrayList<>();
    private WordAdapter adapter;
    private ListView listView;
    private int unitId;
    private int bookNum;
    private WordSelectionListener wordSelectionListener;
    private boolean searchMode = false;
    private boolean twoPane = false;
    /**
     * Row checked in two-pane mode. It starts at 0 and follows the last tap or the word_id
     * argument.
     */
    private int selectedPosition = 0;

    public static WordListFragment newInstance(int bookNum, int unitId, int wordId, boolean searchMode) {
        WordListFragment wordListFragment = new WordListFragment();
        Bundle args = new Bundle();
        args.putInt("book_num", bookNum);
        args.putInt("unit_id", unitId);
        args.putInt("word_id", wordId);
        args.putBoolean("search", searchMode);
        wordListFragment.setArguments(args);
        return wordListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        twoPane = getResources().getBoolean(R.bool.has_two_panes);
        searchMode =  getArguments().getBoolean("search", false);
        unitId = getArguments().getInt("unit_id");
        bookNum = getArguments().getInt("book_num");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wordlist, container, false);
        listView = (ListView) view.findViewById(R.id.word_list);
        listView.setSelector(R.drawable.list_bg_selector);
        BookDatabase cardDatabase = BookDatabase.getInstance(getActivity());
        String unitIdStr = String.valueOf(unitId);

        SharedPreferences mainSetting = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());
        words.clear();
        // A stored value of 0 under this key loads the unit's words from the database. Any other
        // value fills twenty placeholder labels, "Word 1" to "Word 20".
        if (mainSetting.getInt("ZdcqukyhNlxR", 0) == 0) {
            SQLiteDatabase db = DatabaseManager.getInstance(getActivity()).openDatabase();
            // Without a database, the activity is finished and the view is returned with no
            // adapter or listeners.
            if (db == null) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.database_fail, Toast.LENGTH_LONG)
                        .show();
                getActivity().finish();
                return view;
            }
            assert db != null;

            // Queries the table named after the book, so bookNum 2 reads Book2, and keeps rows
            // whose UnitID equals the unit. Words are added in cursor order, which becomes the
            // list order.
            Cursor cursor = db.query(String.format(Locale.ENGLISH, "Book%d", bookNum), null, "UnitID = ?",
                    new String[]{String.format(Locale.ENGLISH, "%s", unitIdStr)}, null, null, null);
            cursor.moveToFirst();

            do {
                words.add(cursor.getString(cursor.getColumnIndex("Word")));
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            for (int i = 1; i <= 20; i++) {
                words.add(String.format(Locale.getDefault(), "Word %d", i));
            }
        }

        adapter = new WordAdapter(getActivity(), android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, words, cardDatabase, bookNum, unitId);
        listView.setAdapter(adapter);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setCacheColorHint(getActivity().getResources().getColor(android.R.color.transparent));
        listView.setDivider(getActivity().getResources().getDrawable(R.drawable.abc_list_divider_holo_light));
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Book and unit are read again from the arguments before the tap is reported.
                unitId = getArguments().getInt("unit_id");
                bookNum = getArguments().getInt("book_num");
                selectedPosition = position;
                // Rows are checked and scrolled to only in two-pane layouts, where the list uses
                // single choice mode.
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    listView.setItemChecked(position, true);
                    listView.smoothScrollToPosition(selectedPosition);
                }

                // Redraws the rows so getView applies the checked-row colour to the new selection
                // and restores the status colour of the old one.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                wordSelectionListener.onWordSelected(position, unitId, bookNum);
            }
        });
        // In single-pane search mode the requested word opens at once. The flag and the field are
        // then cleared so a recreated view does not open it again.
        if (!twoPane && searchMode) {
            int wordId = getArguments().getInt("word_id", 0);
            wordSelectionListener.onWordSelected(wordId, unitId, bookNum);
            getArguments().remove("search");
            searchMode = false;
        }
        // Here word_id defaults to -1, so an absent argument keeps the current selectedPosition.
        // newInstance always stores it, so fragments made there start at that word.
        if (twoPane) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            int wordId = getArguments().getInt("word_id", -1);
            if (wordId != -1) {
                selectedPosition = wordId;
            }
            listView.setItemChecked(selectedPosition, true);
            listView.smoothScrollToPosition(selectedPosition);
        }
        return view;
    }

    @Override
    public void onResume() {
        // Rows are redrawn on resume, so their colours re-read the database status.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement WordSelectionListener; otherwise attaching throws
        // ClassCastException.
        if (context instanceof WordSelectionListener) {
            wordSelectionListener = (WordSelectionListener)context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet " + "MyListFragment.OnItemSelectedListener");
        }
    }

    /**
     * Package access, so UnitFragment can move the checked row when its pager changes page.
     */
    ListView getListView() {
        return listView;
    }

    /**
     * Receives the tapped or requested word index together with the unit and book.
     */
    interface WordSelectionListener {
        void onWordSelected(int wordNum, int unitId, int bookNum);
    }

    /**
     * Array adapter over the word strings that also keeps the database, book and unit it needs to
     * colour each row.
     */
    private class WordAdapter extends ArrayAdapter<String> {

        private Context context;
        private BookDatabase cardDatabase;
        private int bookNum;
        private int unitId;

        public WordAdapter(Context context, int resource,
                           int textViewResourceId, List<String> objects, BookDatabase cardDatabase,
                           int bookNum, int unitId) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
            this.cardDatabase = cardDatabase;
            this.bookNum = bookNum;
            this.unitId = unitId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = getItem(position);
            ViewHolder holder;
            // View-holder reuse: the TextView lookup runs once per inflated row and is kept in the
            // row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1,
                        parent, false);
                holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both lookups use the book-wide row number (unitId - 1) * 20 + position + 1, which
            // numbers rows twenty per unit; unit 3, position 4 gives row 45.
            boolean hasStat = cardDatabase.getIntColumn("card_stats_table", BookDatabase.STATS_COLUMNS,
                    (unitId - 1)*20 + position + 1, bookNum, 4) == 1;
            boolean hasScore = cardDatabase.getIntColumn("card_table", BookDatabase.CARD_COLUMNS,
                    (unitId - 1)*20 + position + 1, bookNum, 12) == 1;
            holder.textView.setText(item);
            FontUtils.applyTypeface(holder.textView, "Fonts4000/calibri.otf", context);
            // The card_table flag gives green, otherwise the card_stats_table flag gives light
            // blue, otherwise black. A checked row is always black, overriding both.
            if (holder.textView != null && WordListFragment.this.getActivity() != null) {
                if (hasScore) {
                    holder.textView.setTextColor(context.getResources().getColor(R.color.green_pressed));
                } else if (hasStat) {
                    holder.textView.setTextColor(context.getResources().getColor(R.color.blue_light_pressed));
                } else {
                    holder.textView.setTextColor(context.getResources().getColor(R.color.black));
                }
                if (getListView().isItemChecked(position)) {
                    holder.textView.setTextColor(context.getResources().getColor(R.color.black));
                }
            }
            return convertView;
        }

        private class ViewHolder {
            TextView textView;
        }
    }

}
