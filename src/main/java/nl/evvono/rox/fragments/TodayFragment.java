/*
 * Drives the today screen, which lists today's locations with their state and has a main button
 * that starts or stops the day. A live query over all day reports calls onDataChanged on start and
 * on every change. That method finds today's report, swaps the empty and data containers, hands
 * the report's locations to the adapter and sets the button from the report's state. Starting
 * opens the state-transition screen in start mode. Stopping first checks that every location is
 * completed, asks for confirmation if any is not, and then opens that screen in end mode.
 */
package nl.evvono.rox.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import nl.evvono.rox.LocationActivity;
import nl.evvono.rox.R;
import nl.evvono.rox.StateTransitionActivity;
import nl.evvono.rox.list_items.TwoLineListItem;
import nl.evvono.rox.model.EntityState;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.util.MainButton;

public class TodayFragment extends BasicFragment {
    /**
     * Created with the fragment and reused across view recreations; it holds no list until
     * onDataChanged supplies locations.
     */
    private final Adapter mAdapter = new Adapter();
    private RealmResults<LocalDayReport> mData;
    private Realm mRealm;

    private MainButton mMainButton;
    private View mNoDataContainer;
    private View mDataContainer;

    /**
     * Looks up today's report when the button is clicked, not when the listener is created.
     */
    private final View.OnClickListener onStartDay = view -> StateTransitionActivity.launch(view.getContext(), StateTransitionActivity.Mode.DAY_START, getCurrentDayReport());

    private final View.OnClickListener onStopDay = view -> {
        LocalDayReport dayReport = getCurrentDayReport();
        if (dayReport == null) {
            return;
        }

        // Starts as true, so a report with no locations counts as all closed and stops without the
        // warning.
        boolean allLocationsClosed = true;
        for (LocalDayReportLocation location : dayReport.getLocations()) {
            if (location.getState() != EntityState.COMPLETED) {
                allLocationsClosed = false;
            }
        }

        if (allLocationsClosed) {
            requestStopKm(view.getContext());
        } else {
            // Confirming the warning leads to the same end-of-day step as the path where all
            // locations are closed.
            new MaterialDialog.Builder(view.getContext())
                    .positiveText(R.string.stop_day)
                    .negativeText(android.R.string.cancel)
                    .title(R.string.confirm)
                    .content(R.string.stop_day_warning)
                    .cancelable(true)
                    .onPositive((d, a) -> requestStopKm(d.getContext()))
                    .build()
                    .show();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        mNoDataContainer = view.findViewById(R.id.no_data);
        mDataContainer = view.findViewById(R.id.data);

        mMainButton = new MainButton(view);
        mMainButton.setStartTitle(R.string.start_day);
        mMainButton.setStopTitle(R.string.stop_day);
        mMainButton.setDisabledTitle(R.string.day_stopped);

        mRealm = Realm.getDefaultInstance();
        mData = mRealm.where(LocalDayReport.class).findAll();
        // Listening on all reports means a report created for today switches the screen from empty
        // to data without a restart.
        mData.addChangeListener(lastReport -> onDataChanged());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mData.removeAllChangeListeners();
        mRealm.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        onDataChanged();
    }

    private void onDataChanged() {
        if (!mData.isValid()) {
            return;
        }

        LocalDayReport dayReport = getCurrentDayReport();
        if (dayReport != null) {
            // The adapter gets the list again and redraws on every change, not only when the
            // locations differ.
            mAdapter.setData(dayReport.getLocations());
            mNoDataContainer.setVisibility(View.GONE);
            mDataContainer.setVisibility(View.VISIBLE);

            // A state outside these three leaves the button as it was.
            switch (dayReport.getState()) {
                case EntityState.UNSTARTED:
                    mMainButton.setStateStart(onStartDay);
                    break;
                case EntityState.IN_PROGRESS:
                    mMainButton.setStateStop(onStopDay);
                    break;
                case EntityState.COMPLETED:
                    mMainButton.setStateDisabled();
                    break;
            }
        } else {
            // Without a report for today, the adapter keeps its previous list while the data
            // container is hidden.
            mNoDataContainer.setVisibility(View.VISIBLE);
            mDataContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up today's report again, so the end-of-day screen gets the record as it is at launch
     * time.
     */
    private void requestStopKm(Context context) {
        StateTransitionActivity.launch(context, StateTransitionActivity.Mode.DAY_END, getCurrentDayReport());
    }

    private static class Adapter extends RecyclerView.Adapter<TwoLineListItem> {
        /**
         * Null until setData is first called; getItemCount returns zero in that case, so no row is
         * bound.
         */
        private List<LocalDayReportLocation> mData;

        @Override
        public TwoLineListItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TwoLineListItem(parent);
        }

        @Override
        public void onBindViewHolder(TwoLineListItem holder, int position) {
            final LocalDayReportLocation local = mData.get(position);

            String text;
            boolean isImportant = false;
            // Only closed locations are marked important. Any state other than these two is shown
            // as not started.
            switch (local.getState()) {
                case EntityState.COMPLETED:
                    text = "Afgemeld";
                    isImportant = true;
                    break;
                case EntityState.IN_PROGRESS:
                    text = "In uitvoering";
                    break;
                default:
                    text = "Nog niet gestart";
                    break;
            }

            // The location is captured per row, so each tap opens the screen for that row's
            // location id.
            holder.bind(local.getName(), text, isImportant, v -> LocationActivity.launch(v.getContext(), local.getId()));
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }

        /**
         * Replaces the whole list and redraws every row without diffing.
         */
        void setData(List<LocalDayReportLocation> items) {
            mData = items;
            notifyDataSetChanged();
        }
    }
}
