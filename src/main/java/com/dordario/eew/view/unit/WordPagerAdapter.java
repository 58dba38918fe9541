/*
 * Supplies twenty WordFragment pages for one unit of a book to the vertical pager. getItem builds
 * each page with a status read from card_stats_table. instantiateItem and destroyItem keep
 * fragmentCache equal to the pages the pager currently holds, so UnitFragment can reach a live
 * page through getCachedFragment.
 */
package com.dordario.eew.view.unit;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dordario.eew.database.BookDatabase;

public class WordPagerAdapter extends FragmentStatePagerAdapter {

    private BookDatabase cardDatabase;
    private final int unitId;
    private final int bookNum;
    private boolean searchMode = false;

    private SparseArray<WordFragment> fragmentCache = new SparseArray<>();

    public WordPagerAdapter(FragmentManager fm, Context context, int unitId, int bookNum, boolean searchMode) {
        super(fm);
        this.unitId = unitId;
        this.bookNum = bookNum;
        cardDatabase = BookDatabase.getInstance(context);
        this.searchMode = searchMode;
    }

    @Override
    public int getCount() {
        return 20;
    }

    @Override
    public Fragment getItem(int position) {
        // A fragment still in the cache is returned instead of being rebuilt.
        if (fragmentCache.indexOfKey(position) >= 0) {
            return fragmentCache.get(position);
        }
        // The status row is (unitId - 1) * 20 + position + 1; unit 2, position 0 reads row 21.
        int status = cardDatabase.getIntColumn("card_stats_table", BookDatabase.STATS_COLUMNS,
                (unitId - 1) * 20 + position + 1, bookNum, 5);
        return WordFragment.newInstance(position, unitId, bookNum, status, true, searchMode);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WordFragment fragment = (WordFragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentCache.remove(position);
    }

    /**
     * Affects only pages built after the call; existing fragments keep the value they were created
     * with.
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public WordFragment getCachedFragment(int position) {
        return fragmentCache.get(position);
    }
}
