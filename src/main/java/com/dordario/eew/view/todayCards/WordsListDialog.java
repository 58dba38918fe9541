/*
 * Shows a list of words picked by entry id and lets the user choose one, reporting the row
 * position back to a listener. The arguments carry a title, parallel lists of entry ids and book
 * ids, and a type. build inflates the layout, shows a loading view and starts loadWords. loadWords
 * reads each word from the database on the io scheduler, and on the main thread it hides the
 * loading view and attaches an adapter over the filled lists. The listener is the target fragment
 * if it implements WordsListListener, otherwise the host activity.
 */
package com.dordario.eew.view.todayCards;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.settings.statistics.StatisticsDetailsFragment;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

public class WordsListDialog extends SimpleDialogFragment {

    private ListView wordsListView;
    /**
     * This list is parallel to bookIds: entry i belongs to book bookIds[i].
     */
    private ArrayList<Integer> entryIds;
    private ArrayList<Integer> bookIds;
    /**
     * words and pageNumbers are filled by the background load, one element per entry in entry
     * order, and then handed to the adapter.
     */
    private ArrayList<String> words;
    private ArrayList<Integer> pageNumbers;
    private StatisticsDetailsFragment.StatisticsRowAdapter adapter;
    private WordsListListener listener;
    private View loadingLayout;

    public static String DIALOG_TAG = "WordList";

    /**
     * Writes the cancel flag and the type into the caller's bundle, so args itself is modified.
     * Returns null when AppUtils.showDialogFragment reports true, otherwise the new fragment.
     */
    public static WordsListDialog newInstance(FragmentActivity activity, Bundle args, int type) {
        WordsListDialog frag = new WordsListDialog();
        args.putBoolean("cancelable_oto", true);
        args.putInt("type", type);
        frag.setCancelable(true);
        frag.setArguments(args);
        if (AppUtils.showDialogFragment(activity, frag, DIALOG_TAG))
            return null;
        else
            return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A target fragment that implements the interface wins over the host activity. If neither
        // implements it, a row click only dismisses the dialog.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof WordsListListener) {
            listener = (WordsListListener) targetFragment;
        } else if (getActivity() instanceof WordsListListener) {
            listener = (WordsListListener) getActivity();
        }
        if (listener != null) {
            // This is called as soon as the listener is resolved; the background load started in
            // build may still be running.
            listener.onWordsLoaded();
        }
    }

    @Override
    protected eu.inmite.android.lib.dialogs.BaseDialogFragment.Builder build(eu.inmite.android.lib.dialogs.BaseDialogFragment.Builder builder) {
        View wordsListLayout = LayoutInflater.from(getActivity()).inflate(R.layout.default_list_activity, null);
        wordsListLayout.findViewById(R.id.toolbar_layout).setVisibility(View.GONE);
        wordsListView = (ListView) wordsListLayout.findViewById(android.R.id.list);
        TextView loadingText = (TextView) wordsListLayout.findViewById(R.id.statistic_loading);
        loadingLayout = wordsListLayout.findViewById(R.id.statistic_loading_layout);
        ProgressBar loadingProgressBar = (ProgressBar) wordsListLayout.findViewById(R.id.statistic_loading_pb);
        FontUtils.applyTypeface(loadingText, "Fonts4000/roboto.otf", getActivity());
        // The loading view stays visible until the background load succeeds.
        loadingLayout.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            loadingProgressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.app_base_red), PorterDuff.Mode.MULTIPLY);
        }
        builder.setTitle(getTitle());
        builder.setFontPath("Fonts4000/koodak.otf");
        entryIds = getEntryIds();
        bookIds = getBookIds();
        words = new ArrayList<String>();
        pageNumbers = new ArrayList<Integer>();
        // With no entries nothing is loaded, so the list stays empty and the loading view stays
        // shown.
        if (entryIds != null && !entryIds.isEmpty()) {
            loadWords();
        }
        wordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The row position follows the order of entryIds.
                    listener.onWordSelected(position, getWordType());
                    adapter.notifyDataSetChanged();
                    dismiss();
                }
                dismiss();
            }
        });
        builder.setView(wordsListLayout);
        return builder;
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    private ArrayList<Integer> getEntryIds() {
        return getArguments().getIntegerArrayList("entries");
    }

    private ArrayList<Integer> getBookIds() {
        return getArguments().getIntegerArrayList("books");
    }

    private int getWordType() {
        return getArguments().getInt("type");
    }

    private void loadWords() {
        Single.fromCallable(new Callable<String>() {

            @Override
            public String call() {
                return loadWordsFromDatabase();
            }

            public String loadWordsFromDatabase() {
                Cursor wordCursor = null;
                // This runs on the io scheduler, and the lists it fills are read on the main
                // thread only in onSuccess.
                SQLiteDatabase database = DatabaseManager.getInstance(getActivity()).openDatabase();
                // Because previousBookid starts at 0, the first entry opens a cursor unless its
                // book id is 0. A new query is made only when the book changes, so consecutive
                // entries of one book share a cursor.
                int previousBookid = 0;
                int index = 0;
                for (int wordID : entryIds) {
                    if (previousBookid != bookIds.get(index)) {
                        if (wordCursor != null) {
                            wordCursor.close();
                        }
                        wordCursor = database.query("word", null, "BookID = ?", new String[]{String.format(Locale.ENGLISH, "%d", bookIds.get(index))}, null, null, null);
                        previousBookid = bookIds.get(index);
                        wordCursor.moveToFirst();
                    }
                    // Each book holds 600 words, 20 per page
                    int offset = wordID - ((previousBookid - 1) * 600) - 1;
                    // For example, wordID 641 in book 2 gives offset 641 - 600 - 1 = 40, which is
                    // row 40 of that book's cursor, and page 40 / 20 + 1 = 3.
                    int pageNumber = offset / 20 + 1;
                    if (wordCursor == null)
                        break;
                    wordCursor.moveToPosition(offset);
                    // Column index 4 of the word row supplies the displayed text.
                    words.add(wordCursor.getString(4));
                    pageNumbers.add(pageNumber);
                    // index advances only after a row is read, so it keeps pointing at the book of
                    // the current entry.
                    index++;
                }
                if (wordCursor != null) {
                    wordCursor.close();
                }
                // The returned string is unused; the results travel through the fields.
                return "";
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<String>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(String myString) {
                loadingLayout.setVisibility(View.GONE);
                // The adapter is built only while the fragment is still attached to an activity.
                if (getActivity() != null) {
                    adapter = new StatisticsDetailsFragment.StatisticsRowAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.statistic_title, words, bookIds,
                            pageNumbers, 0, -1, null);
                    wordsListView.setAdapter(adapter);
                }
            }

            // Errors are dropped, so the loading view stays shown and the list gets no adapter.
            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * onWordSelected receives the clicked row position and the type given to newInstance.
     */
    public interface WordsListListener {
        void onWordSelected(int position, int type);

        void onWordsLoaded();
    }
}
