/*
 * Row holder showing a title and a check mark. A single enabled flag in bind sets both the title
 * colour and the mark's visibility, and the whole row forwards clicks to the given listener.
 */
package nl.evvono.rox.list_items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import nl.evvono.rox.R;

public class CheckableListItem extends ListItem {

    /**
     * Field initializers run right after the ListItem constructor returns, so itemView is already
     * inflated when these views and colours are looked up.
     */
    private final View mCheckMark = findViewById(R.id.check);
    private final TextView mTitle = findViewById(R.id.title);

    private final int mDefaultColour = ResourcesCompat.getColor(itemView.getResources(), R.color.primaryText, null);
    private final int mCheckedColour = ResourcesCompat.getColor(itemView.getResources(), R.color.primary, null);

    public CheckableListItem(ViewGroup parent) {
        super(parent, R.layout.list_item_checkable);
    }

    public void bind(String title, boolean enabled, View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
        mTitle.setText(title);
        mTitle.setTextColor(enabled ? mCheckedColour : mDefaultColour);
        // INVISIBLE rather than GONE keeps the mark's space in the layout while it is hidden.
        mCheckMark.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }
}
