/*
 * Lists projects whose status equals one fixed value, sorted by name, and opens a project's read
 * screen when its row is tapped. The adapter opens a Realm and a live, sorted query when it is
 * constructed. A change listener redraws the whole list whenever the matching projects change.
 * Each view creation makes a new adapter with a fresh Realm, which onDestroyView unregisters and
 * closes.
 */
package nl.evvono.rox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import nl.evvono.rox.R;
import nl.evvono.rox.ReadProjectActivity;
import nl.evvono.rox.list_items.TwoLineListItem;
import nl.evvono.rox.model.LocalProject;

public class ProjectsFragment extends Fragment {
    private ProjectsAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_static_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mAdapter = new ProjectsAdapter();
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter.mProjects.removeAllChangeListeners();
        mAdapter.mRealm.close();
    }

    private static class ProjectsAdapter extends RecyclerView.Adapter<TwoLineListItem> implements RealmChangeListener<RealmResults<LocalProject>> {
        private final Realm mRealm = Realm.getDefaultInstance();
        private final RealmResults<LocalProject> mProjects;

        ProjectsAdapter() {
            // The status filter is an exact, case-sensitive string match, so projects with any
            // other status text are left out.
            mProjects = mRealm
                    .where(LocalProject.class)
                    .equalTo("mStatus", "In uitvoering")
                    .sort("mName", Sort.ASCENDING)
                    .findAll();

            // Any change to the matching set, including a reorder caused by a rename, redraws
            // every row rather than animating single items.
            mProjects.addChangeListener(obj -> notifyDataSetChanged());
        }

        @Override
        public TwoLineListItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TwoLineListItem(parent);
        }

        @Override
        public void onBindViewHolder(TwoLineListItem holder, final int position) {
            final LocalProject project = mProjects.get(position);
            if (project == null) {
                return;
            }
            // The id is copied out at bind time, so the click lambda holds an int rather than the
            // managed Realm object.
            final int projectId = project.getId();
            holder.bind(project.getName(), project.getStatus(), v -> {
                if (v.getContext() != null) {
                    ReadProjectActivity.start(v.getContext(), projectId);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The results are live, so the count follows the database without a manual reload.
            return mProjects.size();
        }

        @Override
        public void onChange(RealmResults<LocalProject> element) {
            notifyDataSetChanged();
        }
    }
}
