package com.dordario.eew.view.unit;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages are detached instead of removed, so their fragments stay in the manager under their tags.
 * All changes in one pager update share one transaction.
 */
public abstract class BaseFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction = null;
    private Fragment currentPrimaryItem = null;

    /**
     * Creates an adapter backed by the given FragmentManager.
     *
     * @param fragmentManager a FragmentManager instance used for handling fragment transaction.
     */
    public BaseFragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Method to defined what a {@link Fragment} to display for the specified position in the ViewPager.
     *
     * @param position in the ViewPager.
     * @return {@link Fragment} instance for the specified position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Ensures the ViewPager container has a view id.
     *
     * @param container the ViewPager container.
     */
    @Override
    public void startUpdate(ViewGroup container) {
        // The container id is part of every fragment tag and is also where fragments are added, so
        // it must be set.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    /**
     * Displays a {@link Fragment} for the given position, if the fragment isn't found we create the fragment instance
     * using the {@link #getItem} method and add it to a transaction. If the fragment was found it re-attached to the
     * view transaction.
     *
     * @param container the ViewPager container.
     * @param position in the ViewPager.
     * @return {@link Fragment} instance for the specified position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The transaction starts lazily and is shared by every instantiate and destroy call until
        // finishUpdate.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        long itemId = getItemId(position);

        // Do we already have this fragment?
        String name = makeFragmentName(container.getId(), itemId);
        // The tag depends only on the container id and getItemId. A fragment found this way is
        // reattached with its state, and changing getItemId stops old fragments from being found.
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            app.logging.AppLogger.logMessage("Attaching item #" + itemId + ": f=" + fragment);
            currentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            app.logging.AppLogger.logMessage("Adding item #" + itemId + ": f=" + fragment);
            currentTransaction.add(container.getId(), fragment,
                                   makeFragmentName(container.getId(), itemId));
        }
        // Non-primary pages stay hidden from the options menu and are marked not visible until
        // setPrimaryItem picks them.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    /**
     * Detaches destroyed fragments through the current {@link FragmentTransaction}.
     *
     * @param container the ViewPager container.
     * @param position in the ViewPager.
     * @param object item to detach.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        long itemId = getItemId(position);
        app.logging.AppLogger.logMessage("Detaching item #" + itemId + ": f=" + object + " v=" + ((Fragment) object).getView());
        // detach destroys the page's view but keeps the fragment and its state in the manager.
        currentTransaction.detach((Fragment) object);
    }

    /**
     * Makes the given fragment the primary item, hiding the previous one.
     *
     * @param container the ViewPager container.
     * @param position in the ViewPager.
     * @param object the current displayed fragment.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    /**
     * Commits the pending {@link FragmentTransaction}, if any.
     *
     * @param container the ViewPager container.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // The commit runs immediately, so page views exist before the pager checks
            // isViewFromObject. It is allowed after state saving, but then the change may be left
            // out of the saved state.
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // The adapter keeps no state of its own. Fragments come back from the manager through
        // their tags.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * Returns the Fragment unique id, the default implementation is the position of the item in
     * the ViewPager; however this may be overridden to change the id.
     *
     * @param position in the ViewPager.
     * @return the id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Formats the Fragment tag.
     *
     * @param viewId the ViewPager container id.
     * @param id returned from the {@link #getItemId} method.
     * @return a string formatted as "android:switcher:" + viewId + ":" + id
     */
    public static String makeFragmentName(int viewId, long id) {
        // For example, viewId 100 and id 3 give "android:switcher:100:3".
        return "android:switcher:" + viewId + ":" + id;
    }
}
