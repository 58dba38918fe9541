/*
 * Lists thirty units of one book, and each row shows a progress bar derived from a database count.
 * Tapping a unit opens UnitActivity. The book number comes from the "book_num" extra, defaults to
 * 1, and goes to both the adapter and the click handler. A unit-database check in onCreate sets
 * databaseReady, which gates units past the tenth in book 1, and every open also requires enough
 * rows in the book's table. Returning to this screen rebinds the rows, so the progress bars are
 * read again.
 */
package com.dordario.eew.view.units;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.books.BooksActivity;
import com.dordario.eew.view.search.SearchActivity;
import com.dordario.eew.view.unit.UnitActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteException;

public class UnitsActivity extends BaseActivity {
    private UnitListAdapter unitAdapter;
    /**
     * Stays false if the validity check throws, and that blocks units 11 to 30 of book 1.
     */
    private Boolean databaseReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.default_list_activity);
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final int bookNum = intent.getIntExtra("book_num", 1);
        try {
            // On SQLiteException only an alert is shown, and the activity still builds the list.
            databaseReady = DatabaseSetup.isUnitValid(this, bookNum);
        } catch (SQLiteException e) {
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.FADE).show();
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Book " + bookNum);
        }
        final BookDatabase database = BookDatabase.getInstance(this);
        final ListView unitList = (ListView) findViewById(android.R.id.list);
        unitList.setSelector(R.drawable.preference_list_selector);
        unitList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final List<String> units = new ArrayList<>();
        // i runs from 1 to 30, giving "Unit 1" through "Unit 30" at positions 0 to 29.
        for (int i = 1; i < 31; i++) {
            units.add("Unit " + i);
        }
        // simple_list_item_1 is passed to ArrayAdapter, but the overridden getView inflates
        // units_list_row instead.
        unitAdapter = new UnitListAdapter(
                this, android.R.layout.simple_list_item_1, R.id.unit_title, units,
                bookNum, database);
        unitList.setAdapter(unitAdapter);
        final int margin = AppUtils.dpToPx(this, 5);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(margin, margin, margin, margin);
        unitList.setLayoutParams(params);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 9 of book 1 open even without a ready database, and other books
                // skip this gate entirely.
                if ((!databaseReady) && (position >= 10)
                        && (bookNum == 1)) {
                    Crouton.clearCroutonsForActivity(getSelf());
                    Crouton.makeText(getSelf(), R.string.no_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.FADE).show();
                } else {
                    if (DatabaseHelper.hasEnoughRows(getSelf(), "Book" + bookNum)) {
                        final Intent intent = new Intent(getSelf(), UnitActivity.class);
                        // ArrayAdapter returns the position as the item id, so ids are 0-based
                        // while units are 1-based. For example, tapping "Unit 5" at position 4
                        // sends unit_id 5.
                        intent.putExtra("unit_id", (int) id + 1);
                        intent.putExtra("book_num", bookNum);
                        startActivity(intent);
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    } else {
                        Crouton.clearCroutonsForActivity(getSelf());
                        Crouton.makeText(getSelf(), R.string.database_error_fix, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.FADE).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.units, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_books) {
            final Intent intent = new Intent(this, BooksActivity.class);
            // Brings an existing BooksActivity to the front instead of stacking a new one, and
            // finish removes this list from the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        // Progress is read from the database inside getView, so rebinding picks up stats that
        // changed while this activity was stopped.
        unitAdapter.notifyDataSetChanged();
        super.onRestart();
    }

    @Override
    public boolean onSearchRequested() {
        // Starts SearchActivity with "view" set to true instead of calling the default
        // implementation, then returns false.
        final Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("view", true);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes any alert still queued or shown for this activity once it leaves the foreground.
        Crouton.clearCroutonsForActivity(this);
    }

    @Override
    public BaseActivity getSelf() {
        return this;
    }

    /**
     * Binds each unit title to a row with a font icon, a progress bar and a percentage label. The
     * database and the book number select the stats queried for each row.
     */
    private static class UnitListAdapter extends ArrayAdapter<String> {
        private Context context;
        private int bookNum;
        private BookDatabase database;

        public UnitListAdapter(Context context, int resourceId,
                               int textViewResourceId, List<String> objects, int bookNum,
                               BookDatabase database) {
            super(context, resourceId, textViewResourceId, objects);
            this.context = context;
            this.bookNum = bookNum;
            this.database = database;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ViewHolder holder;
            String item = getItem(position);
            // Rows are recycled. A new row caches its views in a ViewHolder tag and a reused row
            // reads them back, so the view lookups run once per row.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.units_list_row, parent, false);
                holder.titleView = (TextView) row.findViewById(R.id.unit_title);
                holder.pictureView = (TextView) row.findViewById(R.id.unit_pic);
                holder.progressBar = (ProgressBar) row.findViewById(R.id.unit_bar);
                holder.barTextView = (TextView) row.findViewById(R.id.unit_bar_text);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            holder.titleView.setText(item);
            // Typefaces are reapplied on every bind, including for recycled rows.
            FontUtils.applyTypeface(holder.titleView, "Fonts4000/roboto.otf", context);
            FontUtils.applyTypeface(holder.pictureView, "Fonts4000/4000-e-e-w.otf", context);
            holder.pictureView.setText("o");
            // The unit number is position + 1, and the count is multiplied by 5. A count of 7
            // gives 35, and a count of 20 fills the default maximum of 100.
            holder.progressBar.setProgress(database.countStatsInUnitWithStatus(position + 1, bookNum) * 5);
            FontUtils.applyTypeface(holder.barTextView, "Fonts4000/roboto.otf", context);
            // The label reads back the bar's progress, which ProgressBar clamps to its maximum, so
            // a count of 25 gives 125 but shows "100 %". Locale.ENGLISH keeps the digits Western.
            holder.barTextView.setText(String.format(Locale.ENGLISH, "%d %%", holder.progressBar.getProgress()));

            return row;
        }

        /**
         * Caches a row's views so that a recycled row skips the lookups.
         */
        private static class ViewHolder {
            TextView titleView, pictureView, barTextView;
            ProgressBar progressBar;
        }

    }
}
