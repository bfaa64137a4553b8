package nl.evvono.rox.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Navigation bar that manages main view fragment switches based on a given viewpager.
 */
@SuppressWarnings({"NullableProblems", "unused"})
public class BottomNavigationBar extends BottomNavigationView {

    /**
     * The currently bound view pager.
     */
    private ViewPager mViewPager;

    /**
     * The adapter currently bound.
     */
    private NavigationViewPagerAdapter mPagerAdapter;

    /**
     * Item event listener.
     */
    private final OnNavigationItemSelectedListener mSelectedListener = new NavigationItemSelectedListener();

    /**
     * Page change listener.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new PageChangeListener();

    /**
     * Listener that is notified of fragment changes.
     */
    private OnFragmentChangeListener mOnFragmentChangeListener;

    public BottomNavigationBar(Context context) {
        super(context);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets up the navigation bar with the given view pager, unsubscribing from previous.
     *
     * @param viewPager The viewpager to bind to.
     */
    public void setupWithViewPager(final ViewPager viewPager) {
        // A pager bound earlier is unhooked first. Otherwise it would keep firing onPageSelected,
        // which would then index into the newly bound adapter.
        if (mViewPager != null) {
            // Remove pager bindings.
            setOnNavigationItemSelectedListener(null);
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }

        if (viewPager != null) {
            // Add pager listeners.
            mViewPager = viewPager;
            mViewPager.addOnPageChangeListener(mPageChangeListener);

            final PagerAdapter adapter = mViewPager.getAdapter();
            // A pager with no adapter also fails this check. The page listener is already attached
            // when the exception is thrown.
            if (!(adapter instanceof NavigationViewPagerAdapter)) {
                throw new IllegalArgumentException("The supplied viewpager adapter must extend NavigationViewPagerAdapter");
            }

            mPagerAdapter = (NavigationViewPagerAdapter) adapter;

            // The limit equals the page count, so every page stays created while the pager is
            // bound.
            mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
            setOnNavigationItemSelectedListener(mSelectedListener);

            // This brings the bar in line with the pager's current page. The item listener is
            // attached just above, so if the selection changes here, the pager is asked to move to
            // the page it already shows. That is ignored.
            selectMenuItem(mPagerAdapter.keyForIndex(mViewPager.getCurrentItem()));
        }
        else {
            // Remove pager bindings.
            mViewPager = null;
            mPagerAdapter = null;
        }
    }

    /**
     * Selects a menu item if it isn't selected already.
     *
     * @param menuItemId The id of the navigation item to select.
     */
    private void selectMenuItem(int menuItemId) {
        // This guard breaks the loop between bar and pager. setSelectedItemId fires the item
        // listener, which moves the pager, which fires onPageSelected, which calls back here. An
        // equal id ends the cycle.
        if (menuItemId != getSelectedItemId()) {
            setSelectedItemId(menuItemId);
        }
    }

    /**
     * An adapter that navigation items spawn their fragments off.
     */
    public abstract class NavigationViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Map of the required fragments for this view pager, backed based on the menu ID.
         */
        private final Map<Integer, Fragment> mFragments;

        /**
         * @param fm Fragment Manager.
         */
        protected NavigationViewPagerAdapter(FragmentManager fm) {
            // This is an inner class, so getMenu() reads the enclosing bar's menu. The menu must
            // be filled before the adapter is built, or the adapter has zero pages.
            super(fm);

            final Menu menu = getMenu();

            // The LinkedHashMap keeps menu order, so page index i is menu item i. A duplicate item
            // id replaces the earlier fragment but keeps the earlier position, leaving one page
            // fewer.
            mFragments = new LinkedHashMap<>();

            for (int i = 0; i < menu.size(); ++i) {
                final int menuItemId = menu.getItem(i).getItemId();

                // All fragments are created up front, once per menu item, and then reused for the
                // adapter's lifetime.
                mFragments.put(menuItemId, createFragmentForMenuItem(menuItemId));
            }
        }

        @Override
        public Fragment getItem(int position) {
            // An index out of range returns null rather than throwing.
            if (position >= 0 && position < mFragments.size()) {
                return mFragments.get(keyForIndex(position));
            }
            else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        /**
         * Creates a fragment for the given menu item ID.
         *
         * @param menuItemId The ID of the corresponding menu item.
         * @return The fragment to display for the corresponding menu item.
         */
        public abstract Fragment createFragmentForMenuItem(int menuItemId);

        /**
         * Returns the index for the given key.
         *
         * @param key The key for the desired index.
         * @return The index of the given key.
         */
        private int indexOfKey(int key) {
            // The key set is copied on each call. An unknown id gives -1.
            return new ArrayList<>(mFragments.keySet()).indexOf(key);
        }

        /**
         * Returns the key for the given index.
         *
         * @param index The index for the desired key.
         * @return The key for the given index.
         */
        private int keyForIndex(int index) {
            // An index out of range throws IndexOutOfBoundsException.
            return new ArrayList<>(mFragments.keySet()).get(index);
        }
    }

    /**
     * Listener for a navigation item selection.
     */
    private class NavigationItemSelectedListener implements OnNavigationItemSelectedListener {
        @SuppressWarnings("ConstantConditions")
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int position = mPagerAdapter.indexOfKey(item.getItemId());

            if (position != mViewPager.getCurrentItem()) {
                // Passing false jumps straight to the page without scrolling through the pages
                // between.
                mViewPager.setCurrentItem(position, false);
            }

            // Returning true lets the bar mark the tapped item as selected.
            return true;
        }
    }

    /**
     * Listens for view pager page changes.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Bar selection is updated before the listener runs, so the listener sees the bar
            // already on the new item.
            final int menuItemId = mPagerAdapter.keyForIndex(position);

            selectMenuItem(menuItemId);

            if (mOnFragmentChangeListener != null) {
                mOnFragmentChangeListener.onFragmentChange(menuItemId, mPagerAdapter.getItem(position));
            }
        }
    }

    /**
     * Sets the fragment change listener.
     *
     * @param l The listener.
     */
    public void setOnFragmentChangeListener(OnFragmentChangeListener l) {
        mOnFragmentChangeListener = l;
    }

    /**
     * Handler interface called when the fragment changed in the pager.
     */
    public interface OnFragmentChangeListener {

        /**
         * Called on fragment change.
         *
         * @param menuItemId The ID of the menuItem connected to the fragment.
         * @param fragment A reference to the fragment.
         */
        void onFragmentChange(int menuItemId, Fragment fragment);
    }
}
