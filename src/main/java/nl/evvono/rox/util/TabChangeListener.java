package nl.evvono.rox.util;

import com.google.android.material.tabs.TabLayout;

/**
 * Handler class for the selection of tab items.
 */
public class TabChangeListener implements TabLayout.OnTabSelectedListener {

    /**
     * The listener notified on selection changes.
     */
    private Listener mListener;

    public TabChangeListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A tag must be an Integer, or the cast throws ClassCastException. A tab with no tag
        // reports 0, the same as one tagged 0. Reselection and unselection are not reported.
        mListener.onTabSelected(tab.getTag() != null ? (int) tab.getTag() : 0);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Interface for listening for position changes of the tabs.
     */
    public interface Listener {

        void onTabSelected(int position);
    }
}
