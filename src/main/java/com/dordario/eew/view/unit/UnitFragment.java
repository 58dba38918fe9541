/*
 * Hosts a word list and, on layouts whose has_two_panes resource is true, a vertical pager of word
 * pages beside it, both created through the child fragment manager. A page change flows from the
 * pager to the list's checked row, then to the host's PageChangeListener, then to a card refresh
 * on the new page; selectWord drives the same path from outside. The other public methods look up
 * the live page through WordPagerAdapter's cache. They do nothing when that page is not
 * instantiated or the layout is single-pane, because the adapter is then null.
 */
package com.dordario.eew.view.unit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.view.widgets.VerticalViewPager;

public class UnitFragment extends Fragment {

    private int unitId;
    private int bookNum;
    /**
     * Word shown or to be shown in the pager. It is set from the arguments, then updated on each
     * page selection and by selectWord.
     */
    private int wordId;
    private VerticalViewPager viewPager;
    private WordPagerAdapter pagerAdapter;
    private PageChangeListener pageListener;
    private boolean searchMode;
    /**
     * Search highlighting handed to each new WordPagerAdapter, so a recreated view keeps the last
     * value set by setTwoPaneSearch.
     */
    private boolean wordHighlight = false;

    public static UnitFragment newInstance(int bookNum, int unitId, int wordId, boolean searchMode) {
        UnitFragment frag = new UnitFragment();
        Bundle args = new Bundle();
        args.putInt("book_num", bookNum);
        args.putInt("unit_id", unitId);
        args.putInt("word_id", wordId);
        args.putBoolean("search", searchMode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wordlist_two_pane, container, false);
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);
        if (getArguments() != null) {
            bookNum = getArguments().getInt("book_num");
            unitId = getArguments().getInt("unit_id");
            wordId = getArguments().getInt("word_id", 0);
            searchMode = getArguments().getBoolean("search", false);
        }

        viewPager = (VerticalViewPager) view.findViewById(R.id.detail_viewpager);

        View listFragment = view.findViewById(R.id.listFragment);
        if (hasTwoPanes) {
            viewPager.setVisibility(View.VISIBLE);
            pagerAdapter = new WordPagerAdapter(fragmentManager, getActivity(), unitId, bookNum, wordHighlight);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setPageMargin(16);
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // On selection, the list's checked row and scroll position follow the pager, so both
            // panes show the same word index; list and pager use the same position numbers.
            ViewPager.SimpleOnPageChangeListener pageTransition = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    WordListFragment wordListFragment = (WordListFragment) fragmentManager
                            .findFragmentById(R.id.listFragment);
                    if (wordListFragment != null) {
                        ListView listView = wordListFragment.getListView();
                        if (listView != null) {
                            listView.setItemChecked(position, true);
                            listView.smoothScrollToPosition(position);
                        }
                    }
                    wordId = position;
                    if (pageListener != null) {
                        pageListener.onPageChanged(position);
                    }
                    refreshWord(position);
                }
            };
            viewPager.addOnPageChangeListener(pageTransition);
            // Deferred with post, so the jump to wordId runs later on the UI thread, after
            // onCreateView has returned. wordId is read when the runnable runs, not when it is
            // posted.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(wordId);
                }
            });
        } else {
            // Single-pane: the pager is hidden and the list is stretched to fill the parent.
            viewPager.setVisibility(View.GONE);
            listFragment.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT)
            );
        }
        // replace rather than add, so a recreated view does not stack a second list fragment in
        // the container. The page listener finds the list by container id, not by the "wordList"
        // tag.
        fragmentTransaction.replace(R.id.listFragment, WordListFragment.newInstance(bookNum, unitId, wordId, searchMode),
                "wordList").commit();

        // Dropping the flag makes later reads of these arguments see the default false, so search
        // mode is applied only on the first view creation.
        getArguments().remove("search");
        return view;
    }

    public void setWordStatus(int position, int status) {
        WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.setTitleBackgroundByState(status);
        }
    }

    public void refreshWordCard(int position, BookDatabase cardDatabase, int bookNum, int wordNum) {
        WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.loadCardStats(cardDatabase, bookNum, wordNum);
        }
    }

    public void setWordText(String text, int position) {
        WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.setBadgeText(text);
        }
    }

    public void resetWordPage(int position) {
        WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.refreshWordData();
        }
    }

    /**
     * Stores the flag for pages built later. notifyDataSetChanged keeps existing pages, because
     * getItemPosition is not overridden and so reports them unchanged. That is why the current
     * page is updated directly through setAnswerShown.
     */
    public void setTwoPaneSearch(boolean searchMode, int position) {
        wordHighlight = searchMode;
        if (pagerAdapter != null) {
            pagerAdapter.setSearchMode(wordHighlight);
            pagerAdapter.notifyDataSetChanged();
        }
        WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.setAnswerShown(searchMode);
        }
    }

    /**
     * notifyCardSelected is posted, so it runs after the current callback, such as onPageSelected,
     * has finished.
     */
    public void refreshWord(int position) {
        final WordFragment fragment = getWordFragment(position);
        if (fragment != null && viewPager != null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    fragment.notifyCardSelected();
                }
            });
        }
    }

    public VerticalViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PageChangeListener; any other context fails at attach
        // time with a RuntimeException.
        if (context instanceof PageChangeListener) {
            pageListener = (PageChangeListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement WordListTwoPaneInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later page selections, which check for null, do not reach the old host.
        pageListener = null;
    }

    public void playAudio(int position) {
        WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.playAudio();
        }
    }

    public void stopAudio(int position) {
        WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.stopAudio();
        }
    }

    /**
     * Returns only fragments the pager currently holds. Pages the pager has destroyed are removed
     * from the cache and give null.
     */
    public WordFragment getWordFragment(int position) {
        if (pagerAdapter != null) {
            return pagerAdapter.getCachedFragment(position);
        } else {
            return null;
        }
    }

    public void setWordDetail(int position, EditedWord editedWord) {
        final WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.showWordData(editedWord);
        }
    }

    public void clearWordSelection(int position) {
        final WordFragment fragment = getWordFragment(position);
        if (fragment != null) {
            fragment.updateEvalChecked(-1);
        }
    }

    public void selectWord(int wordNum) {
        // Move the pager to the given word if it is not already shown.
        wordId = wordNum;
        if (viewPager != null && (viewPager.getCurrentItem() != wordNum)) {
            viewPager.setCurrentItem(wordNum);
        }
        // The listener is told of the word even when the pager is absent or already shows it.
        pageListener.onPageChanged(wordNum);
    }

    /**
     * Passes the flag to the pager's requestDisallowInterceptTouchEvent, and does nothing before
     * onCreateView has run.
     */
    public void setInterceptDisabled(boolean disallow) {
        if (viewPager != null) {
            viewPager.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Implemented by the host activity; it receives the new word index on each page selection and
     * on selectWord.
     */
    interface PageChangeListener {
        void onPageChanged(int wordNum);
    }

}
