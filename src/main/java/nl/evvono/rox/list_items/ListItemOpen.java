/*
 * Row holder with a single title whose whole row forwards clicks to the listener given at bind
 * time.
 */
package nl.evvono.rox.list_items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.evvono.rox.R;

public class ListItemOpen extends ListItem {
    /**
     * Looked up after super() has inflated itemView.
     */
    private final TextView mTitle = findViewById(R.id.title);

    public ListItemOpen(ViewGroup parent) {
        super(parent, R.layout.list_item_open);
    }

    public void bind(String title, View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
        mTitle.setText(title);
    }
}
