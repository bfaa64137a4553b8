package nl.evvono.rox.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import nl.evvono.rox.DayActivity;
import nl.evvono.rox.R;
import nl.evvono.rox.list_items.TwoLineListItem;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalProject;

/**
 * Lists every stored day report. Today's report is shown in bold, has no click action and is
 * scrolled into view.
 */
public class DayReportFragment extends BasicFragment {
    private RecyclerView mRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_static_list, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(new Adapter());

        return view;
    }

    /**
     * The scroll is posted 300 ms later on the current thread, after the bind pass. The 200 px
     * offset keeps the row below the top edge.
     */
    private void scrollToPosition(final int position) {
        new Handler().postDelayed(() -> {
            if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 200);
            }
        }, 300);
    }

    private class Adapter extends RecyclerView.Adapter<TwoLineListItem> implements RealmChangeListener<RealmResults<LocalProject>> {
        /**
         * Holds all reports in Realm's default order, and list positions follow that order.
         */
        private final RealmResults<LocalDayReport> mReports = Realm.getDefaultInstance()
                .where(LocalDayReport.class)
                .findAll();

        Adapter() {
            // Any change to the reports rebinds the whole list.
            mReports.addChangeListener(obj -> notifyDataSetChanged());
        }

        @Override
        public TwoLineListItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TwoLineListItem(parent);
        }

        @Override
        public void onBindViewHolder(TwoLineListItem holder, final int position) {
            final LocalDayReport report = mReports.get(position);
            if (report == null) {
                // Leaves the row as it is if the object at this position is missing.
                return;
            }

            // Today's report is queried again for every bound row. Each time today's row is
            // rebound, the list scrolls back to it.
            if (report.equals(getCurrentDayReport())) {
                holder.bind(Html.fromHtml("<b>" + report.getFormattedDate() + "</b>"), report.getStatus());
                scrollToPosition(position);
            } else {
                // Only reports of other days open DayActivity, by report id.
                holder.bind(report.getFormattedDate(), report.getStatus(), v -> {
                    if (v.getContext() != null) {
                        DayActivity.start(v.getContext(), report.getId());
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mReports.size();
        }

        @Override
        public void onChange(RealmResults<LocalProject> element) {
            notifyDataSetChanged();
        }
    }
}
