/*
 * Shows one stored project read from the default Realm: its name, status, an HTML description, a
 * list of attached documents and a list of its day-report locations grouped by date. start puts
 * the project id into the intent, and onCreate looks the project up and fills each section. The
 * document and location sections are made visible only when there is something to show. The Realm
 * opened in onCreate stays open while the adapters read the project's lists, and is closed in
 * onDestroy.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.evvono.rox.list_items.ListItemOpen;
import nl.evvono.rox.list_items.RecyclerViewListItem;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.model.LocalDocument;
import nl.evvono.rox.model.LocalProject;
import nl.evvono.rox.util.Toasts;

public class ReadProjectActivity extends DetailActivity {

    /**
     * The key is prefixed with the class's canonical name so it cannot clash with extras meant for
     * other screens.
     */
    private static final String EXTRA_PROJECT_ID = ReadProjectActivity.class.getCanonicalName() + ".PROJECT_ID";
    private Realm mRealm;


    public static void start(Context context, final int projectId) {
        final Intent intent = new Intent(context, ReadProjectActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_project);

        // A missing extra gives -1; when no project has the id, findFirst returns null and every
        // section is left as the layout declares it.
        final int projectId = getIntent().getIntExtra(EXTRA_PROJECT_ID, -1);

        mRealm = Realm.getDefaultInstance();
        final LocalProject project = mRealm.where(LocalProject.class).equalTo("mId", projectId).findFirst();

        if (project != null) {
            ((TextView) findViewById(R.id.name)).setText(project.getName());
            ((TextView) findViewById(R.id.status)).setText(project.getStatus());

            final String rawDescription  = project.getDescription();

            // Drop the 3-character opening and 4-character closing wrapper around the description
            if (rawDescription != null && rawDescription.length() > 6) {
                // Worked example: a 10-character string keeps characters 3 to 5, three characters
                // in all; a 7-character string yields an empty string, which the next check skips.
                final String description = rawDescription.substring(3, rawDescription.length() - 4);
                if (!description.isEmpty()) {
                    ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(description));
                }
            }

            // The header and the list become visible only for a non-null, non-empty document list.
            if (project.getDocuments() != null && !project.getDocuments().isEmpty()) {
                findViewById(R.id.docs_title).setVisibility(View.VISIBLE);

                final RecyclerView recyclerView = findViewById(R.id.docs_recycler_view);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(new DocumentsAdapter(project.getDocuments()));
            }

            final List<LocalDayReportLocation> locs = new ArrayList<>();
            // Day-report items without a location are skipped, so only located items reach the
            // sort and the grouping.
            for(LocalDayReportItem item : project.getDayReportItems()) {
                if (item.getLocation() != null) {
                    locs.add(item.getLocation());
                }
            }

            if (locs.size() > 0) {
                // Sorting by the raw day-report date first means the grouping below meets the
                // dates in ascending order.
                Collections.sort(locs, (loc1, loc2) -> loc1.getDayReport().getDate().compareTo(loc2.getDayReport().getDate()));

                // LinkedHashMap keeps keys in insertion order, so the date groups stay sorted;
                // locations whose formatted dates are equal share one group even if their raw
                // dates differ.
                final Map<String, List<LocalDayReportLocation>> map  = new LinkedHashMap<>();

                for (LocalDayReportLocation loc : locs) {
                    final String date = loc.getDayReport().getFormattedDate();
                    if (!map.containsKey(date)) {
                        map.put(date, new ArrayList<>());
                    }
                    map.get(date).add(loc);
                }

                findViewById(R.id.locs_title).setVisibility(View.VISIBLE);

                final RecyclerView recyclerView = findViewById(R.id.locs_recycler_view);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(new LocationsAdapter(map));
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance obtained in onCreate; the project and its lists cannot be read
        // through it after this.
        mRealm.close();
    }


    /**
     * One row per date: the row's label is the formatted date, and the row is given every location
     * recorded on that date.
     */
    private static class LocationsAdapter extends RecyclerView.Adapter<RecyclerViewListItem> {
        private final List<String> mCategories = new ArrayList<>();
        private final List<List<LocalDayReportLocation>> mLocations = new ArrayList<>();

        /**
         * Keys and values are copied in the map's iteration order, so index i in both lists
         * belongs to the same date; the size check throws IllegalStateException if the two ever
         * disagree.
         */
        LocationsAdapter(final Map<String, List<LocalDayReportLocation>> map) {
            mCategories.addAll(map.keySet());
            mLocations.addAll(map.values());

            if (mCategories.size() != mLocations.size()) {
                throw new IllegalStateException("Unmatched map collection");
            }
        }

        @Override
        public RecyclerViewListItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerViewListItem(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewListItem holder, int position) {
            holder.bind(mCategories.get(position), mLocations.get(position));
        }

        @Override
        public int getItemCount() {
            return mCategories.size();
        }
    }


    /**
     * Lists documents by name, and a tap on a row opens the document's path with ACTION_VIEW.
     */
    private static class DocumentsAdapter extends RecyclerView.Adapter<ListItemOpen> {

        /**
         * Holds the list that was passed in rather than a copy, so it reflects that list's
         * contents.
         */
        private final List<LocalDocument>  mDocuments;

        DocumentsAdapter(final List<LocalDocument> documents) {
            mDocuments = documents;
        }

        @Override
        public ListItemOpen onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new ListItemOpen(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull final ListItemOpen holder, int position) {
            final LocalDocument doc = mDocuments.get(position);
            holder.bind(doc.getName(), (view) -> {
                // Any exception while parsing the path or starting the viewer, for instance when
                // no app handles the URI, shows a doc-not-found toast instead of crashing the
                // screen.
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(doc.getPath()));
                    view.getContext().startActivity(intent);
                }
                catch (Exception ex) {
                    Toasts.error(view.getContext(), R.string.doc_not_found);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDocuments.size();
        }
    }
}
