package com.dordario.eew.view.unit;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are keyed by position, and the page count is the number of pages added: a page the
 * pager destroys keeps its place, and the manager hands its detached fragment back by tag.
 */
class FragmentListPagerAdapter extends BaseFragmentPagerAdapter {

    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final List<String> titles = new ArrayList<>();

    FragmentListPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    /**
     * Titles are stored in insertion order, so getPageTitle(position) only matches when fragments
     * are added in position order starting at 0.
     */
    void addFragment(Fragment fragment, String title, int position) {
        fragments.put(position, fragment);
        titles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    Fragment getFragment(int position) {
        return fragments.get(position);
    }

}
