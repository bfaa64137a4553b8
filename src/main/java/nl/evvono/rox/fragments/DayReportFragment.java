/*
 * Shows every stored day report in a divided vertical list, with today's report in bold and other
 * reports opening their day screen on tap. The inner adapter opens its own Realm instance and live
 * query when the fragment builds its view. A change listener then redraws the whole list whenever
 * those results change. onDestroyView removes the listeners and closes that Realm, so it depends
 * on onCreateView having installed the adapter first.
 */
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

public class DayReportFragment extends BasicFragment {
    private RecyclerView mRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_static_list, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(new Adapter());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cast holds because onCreateView installs this adapter type. Listeners are removed
        // before the Realm that owns the results is closed.
        Adapter adapter = (Adapter) mRecyclerView.getAdapter();
        adapter.mReports.removeAllChangeListeners();
        adapter.mRealm.close();
    }

    /**
     * Waits 300 ms on the current thread's looper so the list has laid out its rows. It then
     * places the target row 200 px below the top rather than flush with the edge.
     */
    private void scrollToPosition(final int position) {
        new Handler().postDelayed(() -> {
            if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 200);
            }
        }, 300);
    }

    private class Adapter extends RecyclerView.Adapter<TwoLineListItem> implements RealmChangeListener<RealmResults<LocalDayReport>> {
        /**
         * Created when the adapter is constructed, so each new view gets its own Realm and query.
         * No sort is applied, so rows follow the query's natural order.
         */
        private final Realm mRealm = Realm.getDefaultInstance();
        private final RealmResults<LocalDayReport> mReports = mRealm
                .where(LocalDayReport.class)
                .findAll();
        /**
         * Set on the first bind of today's row and never cleared, so one adapter instance scrolls
         * at most once.
         */
        private boolean mScrolledToToday;

        Adapter() {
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
                return;
            }

            // Today's report is queried again for every bound row. The list scrolls to today's
            // row on its first bind only, so later binds keep the user's scroll position.
            if (report.equals(getCurrentDayReport())) {
                holder.bind(Html.fromHtml("<b>" + report.getFormattedDate() + "</b>"), report.getStatus());
                if (!mScrolledToToday) {
                    mScrolledToToday = true;
                    scrollToPosition(position);
                }
            } else {
                // Only rows other than today's get a click handler; today's row is bound without
                // one.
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
        public void onChange(RealmResults<LocalDayReport> element) {
            notifyDataSetChanged();
        }
    }
}
