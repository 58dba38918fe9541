/*
 * Lists the words behind one statistic, for one book or for all books when the book number is 0.
 * onViewCreated chooses a query from statistic_position and, for position 2, from mode, then
 * collects word ids and, for all books, their book ids. Each word id is mapped to a row of that
 * book's "word" table to get the word's text and its unit, at 20 words per unit.
 * StatisticsRowAdapter draws these parallel lists. Tapping a row opens UnitActivity at that word,
 * unless an app update is required or the book's data is not valid.
 */
package com.dordario.eew.view.settings.statistics;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.scheduling.TimeUtil;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.unit.UnitActivity;
import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * The statistics details fragment
 */
public class StatisticsDetailsFragment extends ListFragment {

	/**
	 * wordIds, bookIds and unitNumbers are parallel by list position. bookIds is only filled when
	 * all books are listed (book number 0).
	 */
	private ArrayList<Integer> wordIds = new ArrayList<Integer>();
	private ArrayList<Integer> bookIds = new ArrayList<Integer>();
	private ArrayList<Integer> unitNumbers;
	/**
	 * Read once from preferences. While set, row taps show an update message instead of opening
	 * the unit.
	 */
	private boolean updateRequired = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		Crouton.clearCroutonsForActivity(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.default_list_activity, container, false);
		View appBarView = view.findViewById(R.id.toolbar_layout);
		// The layout's own toolbar is hidden inside this fragment.
		appBarView.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (getActivity() == null)
			return;

		// These defaults apply when the fragment was created without arguments.
		int statisticPosition = 1, bookNum = 0, mode = 0;
		BookDatabase bookDatabase = BookDatabase.getInstance(getActivity());
		DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
		SQLiteDatabase database = databaseManager.openDatabase();

		if (getArguments() != null) {
			statisticPosition = getArguments().getInt("statistic_position", 1);
			bookNum = getArguments().getInt("book_num", 0);
			mode = getArguments().getInt("mode", 0);
		}

		Cursor cursor = null;
		ArrayList<String> words = new ArrayList<>();
		ArrayList<String> labels = new ArrayList<>();
		unitNumbers = new ArrayList<>();

		AppPreferences preferences = new AppPreferences(getActivity());
		if (preferences.isAppUpdateRequired()) {
			updateRequired = true;
		}

		// Positions 4 to 6 query grade pairs (0,1), (2,3) and (4,5). A position outside 1 to 6
		// leaves the cursor null, which finishes the activity below.
		switch (statisticPosition) {
			case 1:
				cursor = bookDatabase.queryStatsByBook(bookNum);
				break;

			case 2:
				if (mode == 0) {
					cursor = bookDatabase.queryCardsByBookAndLearned(0, bookNum);
				} else
					cursor = bookDatabase.queryCardsByBook(bookNum);
				break;

			case 3:
				cursor = bookDatabase.queryCardsByBookAndLearned(1, bookNum);
				break;

			case 4:
				cursor = bookDatabase.queryStatsByGrade(0, 1, bookNum);
				break;

			case 5:
				cursor = bookDatabase.queryStatsByGrade(2, 3, bookNum);
				break;

			case 6:
				cursor = bookDatabase.queryStatsByGrade(4, 5, bookNum);
				break;

		}
		if (cursor != null) {
			cursor.moveToFirst();

			// Column 1 holds the word id. The book id is in column 2 for the card queries
			// (positions 2 and 3) and in column 3 for the stats queries.
			final int bookColumn = statisticPosition == 2 || statisticPosition == 3 ? 2 : 3;
			// A query with no rows (the counts shown are older than the data) lists nothing.
			if (cursor.getCount() > 0) do {
				wordIds.add(cursor.getInt(1));
				if (bookNum == 0) {
					bookIds.add(cursor.getInt(bookColumn));
				}

				if (statisticPosition == 2 && mode == 1) {
					// Column 11 is read as a millisecond timestamp, and both dates are normalized
					// before the day difference is taken. Example: 0.4 gives "today", 1.5 gives
					// "tomorrow", 3 gives a formatted interval, and any negative value gives
					// "ready to review".
					double dayInterval = TimeUtil.daysBetween(TimeUtil.normalizeDate(new Date()), TimeUtil.normalizeDate(new Date(cursor.getLong(11))));
					if (dayInterval >= 0 && dayInterval < 1)
						labels.add(getString(R.string.today));
					else if (dayInterval >= 1 && dayInterval < 2)
						labels.add(getString(R.string.tomorrow));
					else if (dayInterval >= 2)
						labels.add(TimeUtil.formatInterval(getActivity(), dayInterval));
					else
						labels.add(getString(R.string.ready_to_review));
				}
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			// Finishing does not stop this method; the rest still runs and builds the list from
			// whatever ids were collected.
			getActivity().finish();
		}

		if (!wordIds.isEmpty()) {
			cursor = null;
			try {
				int currentBookNum = bookNum;
				int i = 0;
				for (int wordId : wordIds) {

					wordId--;// word ids start at 1, cursor positions at 0
					// Example: word id 45 becomes index 44, and 44 / 20 + 1 = unit 3.
					int unitNum = (wordId / 20) + 1;

					// For a single book, the book's word table is queried once and the same cursor
					// is reused for every id.
					if (bookNum != 0) {
						if (cursor == null) {
							cursor = database.query("word", null, "BookID = ?", new String[]{String.format(Locale.ENGLISH, "%d", bookNum)}, null, null, null);
							cursor.moveToFirst();
						}
					} else {
						// For all books, a new cursor is opened only when the book id changes.
						// currentBookNum starts at 0, so the first row always opens one unless its
						// book id is 0.
						if (currentBookNum != bookIds.get(i)) {
							if (cursor != null) cursor.close();
							cursor = database.query("word", null, "BookID = ?", new String[]{String.format(Locale.ENGLISH, "%d", bookIds.get(i))}, null, null, null);
							currentBookNum = bookIds.get(i);
							cursor.moveToFirst();
						}
					}
					// A null cursor at this point means no book's table was queried, so the lookup
					// stops.
					if (cursor == null) break;

					// The row at position id-1 is taken as that word, so the query rows must be in
					// word id order. A position past the end makes getString throw, and the catch
					// below keeps only the rows added before it.
					cursor.moveToPosition(wordId);
					words.add(cursor.getString(4));
					unitNumbers.add(unitNum);
					// i advances only after a row is added, keeping bookIds.get(i) aligned with
					// the current word id.
					i++;
				}
			if (cursor != null) cursor.close();
		} catch (CursorIndexOutOfBoundsException e) {
			AppLogger.logError(e);
			if (cursor != null) cursor.close();
		}
	}

		ListView listView = getListView();
		listView.setSelector(R.drawable.preference_list_selector);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.setting_divider_simple));
		listView.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.transparent));
		// Labels stay empty unless the view is position 2 in mode 1.
		listView.setAdapter(new StatisticsRowAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.statistic_title, words, bookIds, unitNumbers, bookNum, mode, labels));

		// A final copy is needed so the anonymous click listener can read the book number.
		final int selectedBook = bookNum;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!updateRequired) {
					try {
						int bookNum;
						if (selectedBook == 0) {
							bookNum = bookIds.get(position);
						} else
							bookNum = selectedBook;

						if (getActivity() == null) return;
						if (DatabaseSetup.isUnitValid(getActivity(), bookNum)) {
							Intent intent = new Intent();
							intent.putExtra("search", true);
							intent.putExtra("book_num", bookNum);
							intent.putExtra("unit_id", unitNumbers.get(position));
							// The word's zero-based offset inside its unit. Example: id 45 in unit
							// 3 gives 45 - (2 * 20 + 1) = 4.
							intent.putExtra("word_id", (wordIds.get(position) - (((unitNumbers.get(position) - 1) * 20) + 1)));
							intent.setClass(getActivity(), UnitActivity.class);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
						} else {
							Crouton.clearCroutonsForActivity(getActivity());
							Crouton.makeText(getActivity(), R.string.no_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.SLIDE_IN).show();
						}
					} catch (SQLiteException e) {
						Crouton.clearCroutonsForActivity(getActivity());
						Crouton.makeText(getActivity(), R.string.database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.SLIDE_IN).show();
					}
				} else {
					Crouton.clearCroutonsForActivity(getActivity());
					Crouton.makeText(getActivity(), R.string.update_app_to_run, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.SLIDE_IN).show();
				}
			}
		});
	}

	/**
	 * The keys written here are the ones onViewCreated reads back. A book value of 0 means all
	 * books.
	 */
	public static StatisticsDetailsFragment newInstance(int statisticPosition, int book,
			int mode) {
		StatisticsDetailsFragment fragment = new StatisticsDetailsFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putInt("statistic_position", statisticPosition);
		args.putInt("book_num", book);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled without any action.
		return true;
	}

	/**
	 * Binds each word title with its book and unit. In mode 1 it shows a two-line book and unit
	 * block plus the due label from the matching list position.
	 */
	public static class StatisticsRowAdapter extends ArrayAdapter<String> {

		private Context context;
		private ArrayList<Integer> bookNumbers, unitNumbers;
		private ArrayList<String> dueLabels;
		private int bookNum, mode;

		public StatisticsRowAdapter(Context context, int resource, int textViewResourceId,
									ArrayList<String> objects, ArrayList<Integer> bookNumbers, ArrayList<Integer> unitNumbers, int bookNum, int mode, ArrayList<String> dueLabels) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
			this.bookNumbers = bookNumbers;
			this.unitNumbers = unitNumbers;
			this.bookNum = bookNum;
			this.mode = mode;
			this.dueLabels = dueLabels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RowViewHolder holder;
			String title = getItem(position);

			// Falls back to the adapter's own context if the stored one is null.
			if (context == null)
				context = getContext();

			// Recycled rows reuse their saved holder, so the three views are found only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new RowViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.statistic_row, parent, false);

				holder.bookView = (TextView) convertView.findViewById(R.id.statistic_book);
				holder.titleView = (TextView) convertView.findViewById(R.id.statistic_title);
				holder.unitView = (TextView) convertView.findViewById(R.id.statistic_unit);

				convertView.setTag(holder);
			} else {
				holder = (RowViewHolder) convertView.getTag();
			}

			holder.titleView.setText(title);
			if (mode == 1) {
				// The book and unit lines and the due label are only written when labels exist.
				if (dueLabels != null && !dueLabels.isEmpty()) {
					holder.bookView.setText(String.format(Locale.ENGLISH, "Book %d\nUnit %d", bookNum == 0 ? bookNumbers.get(position) : bookNum, unitNumbers.get(position)));
					holder.bookView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					holder.bookView.setTextColor(ContextCompat.getColor(context, R.color.gray));
					holder.unitView.setText(dueLabels.get(position));
				}
			} else {
				holder.bookView.setText(String.format(Locale.ENGLISH, "Book %d", bookNum == 0 ? bookNumbers.get(position) : bookNum));
				holder.unitView.setText(String.format(Locale.ENGLISH, "Unit %d", unitNumbers.get(position)));
			}
			FontUtils.applyTypeface(holder.bookView, "Fonts4000/roboto.otf", context);
			FontUtils.applyTypeface(holder.titleView, "Fonts4000/roboto.otf", context);
			// In mode 1 the unit view holds the due label and uses a different font.
			FontUtils.applyTypeface(holder.unitView, mode == 1 ? "Fonts4000/koodak.otf" : "Fonts4000/roboto.otf", context);

			return convertView;
		}

		private static class RowViewHolder {
			private TextView bookView;
			private TextView titleView;
			private TextView unitView;
		}
	}
}
