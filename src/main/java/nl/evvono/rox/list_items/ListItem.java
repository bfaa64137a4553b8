/*
 * Base RecyclerView holder that inflates a given layout with the parent's context and gives
 * subclasses typed view lookup and the row's context.
 */
package nl.evvono.rox.list_items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import javax.annotation.Nonnull;

abstract class ListItem extends RecyclerView.ViewHolder {
    ListItem(ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still applies its layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Nonnull
    final <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }

    Context getContext() {
        return itemView.getContext();
    }
}
