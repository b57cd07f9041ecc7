/*
 * Drives a ViewPager with five fixed pages. instantiateItem and destroyItem gather their attach,
 * add and detach steps in one shared FragmentTransaction, and finishUpdate commits it at the end
 * of each pager update. setPrimaryItem tracks the page on screen and moves the visible hint from
 * the old page to the new one.
 */
package com.garmenix.likegram.app.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garmenix.likegram.app.earn.EarnFragment;
import com.garmenix.likegram.app.earn.OrdersFragment;
import com.garmenix.likegram.app.earn.PhotoGridFragment;
import com.garmenix.likegram.app.earn.PurchaseFragment;
import com.garmenix.likegram.app.earn.SettingsFragment;

/**
 * The pages of MainActivity as platform fragments. Pages are added to the pager with a
 * FragmentTransaction under a tag, so a page the FragmentManager still holds is reused. Only the
 * page on screen gets setUserVisibleHint(true); OrdersFragment loads its list then.
 */
public class MainPagerAdapter extends PagerAdapter {

    /**
     * Must match createPage position for position: index 2 is both "Orders" and OrdersFragment.
     * getCount comes from this array, so a new page needs an entry in both.
     */
    private static final String[] TITLES = {"Earn", "Photos", "Orders", "Buy Coins", "Settings"};

    private final FragmentManager fragmentManager;
    /**
     * Open from the first instantiate or destroy of an update until it is committed; null
     * otherwise.
     */
    private FragmentTransaction transaction = null;
    /**
     * The page last told that it is visible; compared by identity.
     */
    private Fragment currentPage = null;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private Fragment createPage(int position) {
        switch (position) {
            case 0:
                return new EarnFragment();
            case 1:
                return new PhotoGridFragment();
            case 2:
                return new OrdersFragment();
            case 3:
                return new PurchaseFragment();
            default:
                // Every other position, including 4, gives the settings page.
                return new SettingsFragment();
        }
    }

    private static String pageTag(ViewGroup container, int position) {
        // For example, a container with id 7 at position 2 gives "page:7:2". Because of the id,
        // two pagers don't share tags, and the same tag finds the fragment again after it has been
        // detached.
        return "page:" + container.getId() + ":" + position;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();

        String tag = pageTag(container, position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // A detached page keeps its state in the manager and only needs to be attached again.
            transaction.attach(fragment);
        } else {
            fragment = createPage(position);
            transaction.add(container.getId(), fragment, tag);
        }
        // Any page other than the current one starts hidden, so a neighbour built beside the
        // visible page doesn't act as if it were shown.
        if (fragment != currentPage)
            fragment.setUserVisibleHint(false);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        // Detached, not removed, so the fragment stays in the manager under its tag for
        // instantiateItem to find.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPage) {
            // A page added in this update is put in place first, so it is attached when told it
            // is shown.
            finishUpdate(container);
            if (currentPage != null)
                currentPage.setUserVisibleHint(false);
            fragment.setUserVisibleHint(true);
            currentPage = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitNowAllowingStateLoss runs the steps at once, so the views exist when the pager
            // calls isViewFromObject. It also doesn't throw if the activity's state was already
            // saved.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches the view its fragment created; a detached fragment has no view.
        return ((Fragment) object).getView() == view;
    }
}
