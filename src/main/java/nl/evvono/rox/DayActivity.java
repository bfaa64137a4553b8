/*
 * Shows one day report: its date, the list of its locations, and the distinct projects referenced
 * by those locations' items. onCreate reads the report id from the launching Intent and loads the
 * report from a Realm instance that onDestroy closes. It then fills two RecyclerViews through
 * initRecyclerView, each with a small adapter over a plain list. Tapping a project row opens
 * ReadProjectActivity for that project, while location rows have no click handler.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import nl.evvono.rox.list_items.TwoLineListItem;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.model.LocalProject;

public class DayActivity extends DetailActivity
{
    private static final String EXTRA_DAY_REPORT_ID = DayActivity.class.getCanonicalName() + ".DAY_REPORT_ID";
    private Realm mRealm;

    public static void start(Context context, int dayReportId)
    {
        Intent intent = new Intent(context, DayActivity.class);
        intent.putExtra(EXTRA_DAY_REPORT_ID, dayReportId);
        context.startActivity(intent);
    }

    /**
     * Binds each location's name and address to a two-line row.
     */
    private static class LocationsAdapter extends RecyclerView.Adapter<TwoLineListItem>
    {
        private final List<LocalDayReportLocation> mLocations;

        LocationsAdapter(List<LocalDayReportLocation> locations)
        {
            mLocations = locations;
        }

        @Override
        public TwoLineListItem onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TwoLineListItem(parent);
        }

        @Override
        public void onBindViewHolder(TwoLineListItem holder, int position)
        {
            final LocalDayReportLocation location = mLocations.get(position);
            holder.bind(location.getName(), location.getAddress());
        }

        @Override
        public int getItemCount()
        {
            return mLocations.size();
        }
    }

    /**
     * Binds project name and status. A tap opens the project's read screen unless the row's
     * context is null.
     */
    private static class ProjectsAdapter extends RecyclerView.Adapter<TwoLineListItem>
    {
        private final List<LocalProject> mProjects;

        ProjectsAdapter(List<LocalProject> projects)
        {
            mProjects = projects;
        }

        @Override
        public TwoLineListItem onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TwoLineListItem(parent);
        }

        @Override
        public void onBindViewHolder(TwoLineListItem holder, int position)
        {
            final LocalProject project = mProjects.get(position);
            holder.bind(project.getName(), project.getStatus(), v -> {
                if (v.getContext() == null)
                    return;
                ReadProjectActivity.start(v.getContext(), project.getId());
            });
        }

        @Override
        public int getItemCount()
        {
            return mProjects.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day);

        // A missing extra yields -1.
        int dayReportId = getIntent().getIntExtra(EXTRA_DAY_REPORT_ID, -1);
        // The Realm is opened before the early returns, so onDestroy always has an instance to
        // close.
        mRealm = Realm.getDefaultInstance();
        LocalDayReport day = mRealm
            .where(LocalDayReport.class)
            .equalTo("mId", dayReportId)
            .findFirst();

        // When no report matches, the screen keeps only the inflated layout, without a date or
        // lists.
        if (day == null) return;

        ((TextView) findViewById(R.id.date)).setText(day.getFormattedDate());
        // Without locations, neither title nor list is shown. Projects are not collected either,
        // because they come only from location items.
        if (day.getLocations() == null || day.getLocations().isEmpty())
            return;

        findViewById(R.id.locs_title).setVisibility(View.VISIBLE);
        initRecyclerView(R.id.locs_recycler_view, new LocationsAdapter(day.getLocations()));

        // Find projects
        SparseArray<LocalProject> projects = new SparseArray<>();
        // Keying by project id keeps one entry per project when several items share it. Items
        // without a project are skipped.
        for (LocalDayReportLocation location : day.getLocations()) {
            for (LocalDayReportItem item : location.getDayReportItems()) {
                if (item.getProject() == null) continue;
                projects.put(item.getProject().getId(), item.getProject());
            }
        }

        final List<LocalProject> projectList = new ArrayList<>();

        // SparseArray keeps keys in ascending order, so projects referenced by ids 7, 3 and 7 list
        // as 3 then 7.
        for (int i = 0; i < projects.size(); i++)
            projectList.add(projects.valueAt(i));

        // The projects section appears only if at least one item has a project.
        if (!projectList.isEmpty()) {
            findViewById(R.id.projects_title).setVisibility(View.VISIBLE);
            initRecyclerView(R.id.projects_recycler_view, new ProjectsAdapter(projectList));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mRealm.close();
    }

    /**
     * Makes the list visible and gives it a vertical divider, a linear layout and the given
     * adapter.
     */
    private void initRecyclerView(int recyclerId, RecyclerView.Adapter adapter)
    {
        RecyclerView recyclerView = findViewById(recyclerId);

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
