/*
 * Row holder that only inflates the app info card layout and binds nothing.
 */
package nl.evvono.rox.list_items;

import android.view.ViewGroup;

import nl.evvono.rox.R;

public class AppInfoCard extends ListItem {

    public AppInfoCard(ViewGroup parent) {
        super(parent, R.layout.app_info_card);
    }
}
