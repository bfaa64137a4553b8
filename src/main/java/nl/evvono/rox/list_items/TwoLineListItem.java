/*
 * Row with a primary and a secondary line and an optional check mark. Each overload fills in
 * defaults and ends in the five-argument bind, which sets text, colour, check mark and click
 * handling together. A non-null listener also gives the row the theme's selectable background; a
 * null one gives a plain white background.
 */
package nl.evvono.rox.list_items;

import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import nl.evvono.rox.R;

public class TwoLineListItem extends ListItem {
    private final ImageView mCheckMark = findViewById(R.id.checkmark);

    private final TextView mPrimaryText = findViewById(R.id.primary_text);
    private final TextView mSecondaryText = findViewById(R.id.secondary_text);

    private final int mSelectableItemBackground;

    public TwoLineListItem(ViewGroup parent) {
        super(parent, R.layout.list_item_two_line);

        // Resolves the theme's selectableItemBackground attribute once per holder; resourceId
        // holds the drawable that bind applies to clickable rows.
        TypedValue typedValue = new TypedValue();
        parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        mSelectableItemBackground = typedValue.resourceId;
    }

    public void bind(String primaryText, String secondaryText) {
        bind(primaryText, secondaryText, null);
    }

    /**
     * Runs the full bind with an empty title first and then overwrites it with the styled text, so
     * the spans survive; doing these in reverse order would lose them.
     */
    public void bind(Spanned primaryText, String secondaryText) {
        bind("", secondaryText, false, null);
        mPrimaryText.setText(primaryText);
    }

    public void bind(String primaryText, String secondaryText, View.OnClickListener listener) {
        bind(primaryText, secondaryText, false, listener);
    }

    public void bind(String primaryText, String secondaryText, int primaryTextColour, View.OnClickListener listener) {
        bind(primaryText, secondaryText, false, primaryTextColour, listener);
    }

    public void bind(String primaryText, String secondaryText, boolean checked, View.OnClickListener listener) {
        bind(primaryText, secondaryText, checked, R.color.primaryText, listener);
    }

    /**
     * primaryTextColour is a colour resource id, not a colour value, and it is resolved on each
     * bind.
     */
    public void bind(String primaryText, String secondaryText, boolean checked, int primaryTextColour, View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
        // Each bind sets both the listener and the background, so a recycled row does not keep a
        // previous item's click state.
        itemView.setBackgroundResource(listener != null ? mSelectableItemBackground : android.R.color.white);
        mPrimaryText.setText(primaryText);
        mPrimaryText.setTextColor(ResourcesCompat.getColor(itemView.getResources(), primaryTextColour, null));
        mSecondaryText.setText(secondaryText);
        mCheckMark.setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
