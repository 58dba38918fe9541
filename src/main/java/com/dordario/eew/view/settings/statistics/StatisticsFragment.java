/*
 * Shows counts from BookDatabase for all books or for one of six books, with a row of seven toggle
 * buttons choosing which. onCreateView builds the toggles and loads counts for the current
 * selection through loadBookCounts, which fills a five-entry bookCounts array from database
 * queries. StatusAdapter turns that array into the values of list rows 0 to 6. Tapping a toggle
 * sets selectedBook, and when it differs from lastBook, selectBook reloads the counts and hands
 * the new array to the adapter. Tapping a row whose value is nonzero forwards it to the host
 * activity through StatisticsCallback, and the options menu opens a reset confirmation dialog for
 * the current selection.
 */
package com.dordario.eew.view.settings.statistics;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.util.FontUtils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

public class StatisticsFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * The host activity has to implement this; onAttach enforces that when the fragment is
     * attached.
     */
    interface StatisticsCallback {
        /**
         * statisticPosition receives the list row position (1..6). book is 0 for all books, otherwise 1..6.
         */
        void onBookClick(int statisticPosition, int book, View v);
    }

    private BookDatabase database;
    private MenuItem resetItem;
    private StatisticsCallback callback;

    private ListView statisticList;
    /**
     * 0 means all books and 1..6 one book; it is also the index into bookToggles, whose order
     * (all, book1..book6) matches. It starts at 0, so the view opens on all books.
     */
    private int selectedBook;

    private ArrayList<ToggleButton> bookToggles;
    private StatusAdapter statusAdapter;

    /**
     * Five counts written by loadBookCounts; each load replaces the array with a new one rather
     * than refilling it.
     */
    private int[] bookCounts;
    /**
     * The book whose counts selectBook last loaded; it starts at 0 like selectedBook, so tapping
     * "all" first triggers no reload.
     */
    private int lastBook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = BookDatabase.getInstance(getActivity());

        // Without this call the framework does not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.statistics_fragment, container, false);
        statisticList = (ListView) v.findViewById(R.id.statistic_list);
        statisticList.setOnItemClickListener(this);
        statisticList.setSelector(R.drawable.preference_list_selector);
        statisticList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        bookToggles = new ArrayList<>();
        bookToggles.add((ToggleButton) v.findViewById(R.id.statistic_all));
        bookToggles.add((ToggleButton) v.findViewById(R.id.statistic_book1));
        bookToggles.add((ToggleButton) v.findViewById(R.id.statistic_book2));
        bookToggles.add((ToggleButton) v.findViewById(R.id.statistic_book3));
        bookToggles.add((ToggleButton) v.findViewById(R.id.statistic_book4));
        bookToggles.add((ToggleButton) v.findViewById(R.id.statistic_book5));
        bookToggles.add((ToggleButton) v.findViewById(R.id.statistic_book6));

        // Every toggle is cleared and only the one for selectedBook is checked below, so exactly
        // one shows as on.
        for (ToggleButton btn : bookToggles) {
            btn.setOnClickListener(this);
            btn.setChecked(false);
            FontUtils.applyTypefaceRes(btn, R.string.font_title_bold, getActivity());
        }

        bookToggles.get(selectedBook).setChecked(true);
        // Counts must exist before the adapter is built, because the adapter keeps a reference to
        // this array.
        loadBookCounts(selectedBook);

        statusAdapter = new StatusAdapter(getActivity(),
                android.R.layout.simple_list_item_1, R.id.stats_title,
                getResources().getStringArray(R.array.status), bookCounts, selectedBook);
        statisticList.setAdapter(statusAdapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 23 is the literal matched in onOptionsItemSelected.
        resetItem = menu.add(Menu.NONE, 23, Menu.NONE, R.string.menu_reset);
        MenuItemCompat.setShowAsAction(resetItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 23:
            String message;
            if (selectedBook != 0) {
                // books_update holds book 1 at index 0, hence selectedBook - 1; for example, book
                // 3 reads books[2].
                String[] books = getResources().getStringArray(R.array.books_update);
                message = getResources().getString(R.string.reset_book_message) + " "
                        + books[selectedBook - 1] + " "
                        + getResources().getString(R.string.reset_book_message1) + "\n"
                        + getResources().getString(R.string.reset_book_message2);
            } else {
                message = getResources().getString(R.string.reset_db_message) + "\n"
                        + getResources().getString(R.string.reset_db_message2);
            }

            // The selected book (0 for all) goes under "book_num" with request code 10 and tag
            // "reset_db", so the dialog's listener can tell what to reset.
            Bundle bundle = new Bundle();
            bundle.putInt("book_num", selectedBook);
            SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                    .setTitle(R.string.reset_db_title).setMessage(message).setFontPath("Fonts4000/koodak.otf")
                    .setPositiveButtonText(R.string.pr_yes).setNegativeButtonText(R.string.pr_no).setRequestCode(10)
                    .setExtras(bundle).setTag("reset_db").show();
            break;
        }
        // True is returned for any item, including ids this switch does not handle.
        return true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Failing at attach time makes a host without the callback fail at once instead of on the
        // first row tap.
        if (activity instanceof StatisticsCallback) {
            callback = (StatisticsCallback) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implemenet statisticFragInterface");
        }
    }

    @Override
    public void onClick(View v) {
        // A ToggleButton flips its own state on click, so all are cleared here and the chosen one
        // is rechecked below; tapping the active toggle therefore leaves it on.
        for (ToggleButton btn : bookToggles) {
            btn.setChecked(false);
        }
        // A view id not listed here leaves selectedBook unchanged.
        switch (v.getId()) {
        case R.id.statistic_all:
            selectedBook = 0;
            break;
        case R.id.statistic_book1:
            selectedBook = 1;
            break;
        case R.id.statistic_book2:
            selectedBook = 2;
            break;
        case R.id.statistic_book3:
            selectedBook = 3;
            break;
        case R.id.statistic_book4:
            selectedBook = 4;
            break;
        case R.id.statistic_book5:
            selectedBook = 5;
            break;
        case R.id.statistic_book6:
            selectedBook = 6;
            break;
        }

        // resetItem stays null until onCreateOptionsMenu has run.
        if (resetItem != null) {
            if (selectedBook == 0) {
                resetItem.setTitle(R.string.menu_reset);
            } else {
                resetItem.setTitle("Reset Book" + selectedBook);
            }
        }

        bookToggles.get(selectedBook).setChecked(true);

        // Tapping the already shown book skips the five queries and the list refresh.
        if (lastBook != selectedBook) {
            selectBook(selectedBook);
        }
    }

    /**
     * Fills bookCounts: [0] is the row count of queryStatsByBook, [1] of
     * queryCardsByBookAndLearned(1, book), and [2], [3], [4] of queryStatsByGrade for the ranges
     * 0-1, 2-3 and 4-5.
     */
    private void loadBookCounts(int book) {
        // A new array each time, so the adapter keeps showing the old one until updateCounts
        // receives this one.
        bookCounts = new int[5];

        // Only the row count is used, and each cursor is closed before the next query reuses the
        // variable.
        Cursor countC = database.queryStatsByBook(book);
        bookCounts[0] = countC.getCount();
        countC.close();

        countC = database.queryCardsByBookAndLearned(1, book);
        bookCounts[1] = countC.getCount();
        countC.close();

        countC = database.queryStatsByGrade(0, 1, book);
        bookCounts[2] = countC.getCount();
        countC.close();

        countC = database.queryStatsByGrade(2, 3, book);
        bookCounts[3] = countC.getCount();
        countC.close();

        countC = database.queryStatsByGrade(4, 5, book);
        bookCounts[4] = countC.getCount();
        countC.close();
    }

    /**
     * Reloads counts for book (0..6), passes the new array and the selection to the adapter, and
     * records book as lastBook so onClick can skip repeats.
     */
    public void selectBook(int book) {
        loadBookCounts(book);

        // The adapter is null before onCreateView has run; the counts are still loaded then.
        if (statusAdapter != null) {
            statusAdapter.updateCounts(bookCounts, book);
            statusAdapter.notifyDataSetChanged();
        }
        lastBook = book;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the first row is not clickable; rows with nothing to show are ignored
        if (position != 0) {
            // Each guard tests the value the adapter shows for that row; for example, row 2 shows
            // counts[0] - counts[1], so 120 and 120 give 0 and the tap is ignored. Any position
            // without a case reaches the callback unchecked.
            switch (position) {

            case 1:
                if (bookCounts[0] == 0) {
                    return;
                }
                break;

            case 2:
                if (bookCounts[0] - bookCounts[1] == 0) {
                    return;
                }
                break;

            case 3:
                if (bookCounts[1] == 0) {
                    return;
                }
                break;

            case 4:
                if (bookCounts[2] == 0) {
                    return;
                }
                break;

            case 5:
                if (bookCounts[3] == 0) {
                    return;
                }
                break;

            case 6:
                if (bookCounts[4] == 0) {
                    return;
                }
                break;
            }

            // The row position is passed as the statisticPosition argument.
            callback.onBookClick(position, selectedBook, view);
        }
    }

    /**
     * Static, so it holds no fragment reference; the counts and the selection are handed to it
     * explicitly.
     */
    public static class StatusAdapter extends ArrayAdapter<String> {
        private Context context;
        /**
         * The same array object as the fragment's bookCounts until updateCounts swaps it.
         */
        private int[] counts;

        private static class StatusViewHolder {
            private TextView titleView;
            private TextView valueView;
        }

        private int selectedBook;

        public StatusAdapter(Context context, int resource, int textViewResourceId,
                String[] objects, int[] counts, int selectedBook) {

            // getView inflates status_row itself, so the layout passed here is not what the rows
            // display.
            super(context, resource, textViewResourceId, objects);
            this.context = context;
            this.counts = counts;
            this.selectedBook = selectedBook;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String title = getItem(position);
            StatusViewHolder holder;
            // New rows get a holder stored as the view tag; recycled rows reuse it and skip the
            // findViewById calls.
            if (convertView == null) {
                holder = new StatusViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.status_row, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.stats_title);
                holder.valueView = (TextView) convertView.findViewById(R.id.stats_value);
                convertView.setTag(holder);
            } else {
                holder = (StatusViewHolder) convertView.getTag();
            }

            // Fonts are applied on every bind, including recycled rows.
            FontUtils.applyTypefaceRes(holder.titleView, R.string.font_title, context);
            FontUtils.applyTypeface(holder.valueView, "Fonts4000/roboto.otf", context);

            holder.titleView.setText(title);
            // word total: all books together, or a single book
            int total;
            // 3600 covers all six books together and 600 a single book; row 0 subtracts counts[0]
            // from it.
            if (selectedBook == 0) {
                total = 3600;
            } else {
                total = 600;
            }

            // Example for book 2 with counts {150, 40, 30, 50, 30}: row 0 shows 600 - 150 = 450,
            // row 1 150, row 2 150 - 40 = 110, row 3 40, and rows 4 to 6 show 30, 50 and 30.
            switch (position) {
            case 0:
                holder.valueView.setText(String.format(Locale.ENGLISH, "%d",
                        total - counts[0]));
                break;
            case 1:
                holder.valueView.setText(String.format(Locale.ENGLISH, "%d", counts[0]));
                break;
            case 2:
                holder.valueView.setText(String.format(Locale.ENGLISH, "%d", counts[0]
                        - counts[1]));
                break;
            case 3:
                holder.valueView.setText(String.format(Locale.ENGLISH, "%d", counts[1]));
                break;
            case 4:
                holder.valueView.setText(String.format(Locale.ENGLISH, "%d", counts[2]));
                break;
            case 5:
                holder.valueView.setText(String.format(Locale.ENGLISH, "%d", counts[3]));
                break;
            case 6:
                holder.valueView.setText(String.format(Locale.ENGLISH, "%d", counts[4]));
                break;
            }
            return convertView;
        }

        /**
         * This does not notify the list; the caller has to call notifyDataSetChanged, as
         * selectBook does.
         */
        void updateCounts(int[] newCounts, int selectedBook) {
            counts = newCounts;
            this.selectedBook = selectedBook;
        }
    }
}
