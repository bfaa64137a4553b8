/*
 * Row holding a title and a nested RecyclerView that lists day report locations, each drawn as a
 * TwoLineListItem with name and address. bind sets the title and hands the list to a private
 * adapter, which copies it into its own list and redraws every row.
 */
package nl.evvono.rox.list_items;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.evvono.rox.R;
import nl.evvono.rox.model.LocalDayReportLocation;

public class RecyclerViewListItem extends ListItem {

    private final Adapter mAdapter;

    private TextView mPrimaryText;

    public RecyclerViewListItem(ViewGroup parent) {
        super(parent, R.layout.list_item_recycler_view);
        mAdapter = new Adapter();

        mPrimaryText = itemView.findViewById(R.id.primary_text);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Each row holder gets its own vertical layout manager and adapter, created once and
        // reused across binds.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    public void bind(String primaryText, List<LocalDayReportLocation> items) {
        mPrimaryText.setText(primaryText);
        mAdapter.setItems(items);
    }

    private static class Adapter extends RecyclerView.Adapter<TwoLineListItem> {

        /**
         * The adapter keeps its own copy, so later changes to the caller's list only show after
         * setItems is called again.
         */
        private final List<LocalDayReportLocation> mItems = new ArrayList<>();

        @Override
        public TwoLineListItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TwoLineListItem(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull TwoLineListItem holder, int position) {
            LocalDayReportLocation location = mItems.get(position);
            holder.bind(location.getName(), location.getAddress());
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * A null list empties the nested list. notifyDataSetChanged redraws all rows because no
         * diff is computed.
         */
        void setItems(@Nullable List<LocalDayReportLocation> items) {
            mItems.clear();
            if (items != null) {
                mItems.addAll(items);
            }
            notifyDataSetChanged();
        }
    }
}
