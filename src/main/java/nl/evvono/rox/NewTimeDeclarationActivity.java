/*
 * Lets the user pick one project from a day report, set a duration in five-minute steps, add a
 * description and save it as a time declaration. The caller passes a day report id through launch.
 * onCreate looks that report up in Realm and lists the report's items, gathered across all its
 * locations and deduplicated by project name. Choosing a row stores that item's id, shows the
 * hours section and resets the time to zero. Saving checks both values before anything is written,
 * and the Realm instance opened in onCreate is closed in onDestroy.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.evvono.rox.list_items.CheckableListItem;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.model.TimeDeclaration;
import nl.evvono.rox.sync.SyncAdapter;
import nl.evvono.rox.util.ButtonUtil;

public class NewTimeDeclarationActivity extends DetailActivity {

    /**
     * Intent extra key for the day report id, prefixed with the class name so it cannot clash with
     * other extras.
     */
    private static final String EXTRA_DAY_REPORT_ID = NewTimeDeclarationActivity.class.getCanonicalName() + ".DR_ID";

    private TextView mProjectTitle;
    private TextView mTimeView;
    private TextView mDescription;

    /**
     * Duration in minutes, never negative because setTime clamps it; save refuses zero.
     */
    private int mTime;
    private ProjectAdapter mProjectAdapter;
    private Realm mRealm;
    /**
     * Id of the chosen day report item, or -1 while none is chosen; save treats any value of zero
     * or below as no selection.
     */
    private int mDayReportItemId = -1;

    public NewTimeDeclarationActivity() {
        super(true);
    }

    /**
     * A null context is ignored, so nothing is started.
     */
    public static void launch(Context context, int dayReportId) {
        if (context != null) {
            Intent intent = new Intent(context, NewTimeDeclarationActivity.class);
            intent.putExtra(EXTRA_DAY_REPORT_ID, dayReportId);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_declaration);
        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClicked);
        mProjectTitle = findViewById(R.id.title);
        mTimeView = findViewById(R.id.time);
        mDescription = findViewById(R.id.description);

        findViewById(R.id.plus_btn).setOnClickListener(v -> setTime(mTime + 5));
        findViewById(R.id.minus_btn).setOnClickListener(v -> setTime(mTime - 5));

        // A missing extra gives -1. The lookup then finds no report, the list stays empty, and
        // save keeps showing the select-project error.
        int dayReportId = getIntent().getIntExtra(EXTRA_DAY_REPORT_ID, -1);

        mRealm = Realm.getDefaultInstance();
        LocalDayReport dayReport = mRealm.where(LocalDayReport.class)
                .equalTo("mId", dayReportId).findFirst();

        if (dayReport != null) {
            final View hoursContainer = findViewById(R.id.hours_container);

            mProjectAdapter = ProjectAdapter.create(dayReport);
            // Any change of selection resets the time to 0, so minutes entered for one project are
            // not carried over to another.
            mProjectAdapter.setListener(() -> {
                LocalDayReportItem selectedItem = mProjectAdapter.getSelectedItem();
                if (selectedItem != null) {
                    hoursContainer.setVisibility(View.VISIBLE);
                    mProjectTitle.setText(selectedItem.getName());
                    mDayReportItemId = selectedItem.getId();
                } else {
                    hoursContainer.setVisibility(View.GONE);
                    mDayReportItemId = -1;
                }
                setTime(0);
            });

            RecyclerView projectsList = findViewById(R.id.recycler_view);
            projectsList.setLayoutManager(new LinearLayoutManager(this));
            projectsList.setItemAnimator(new DefaultItemAnimator());
            projectsList.addItemDecoration(new DividerItemDecoration(projectsList.getContext(), DividerItemDecoration.VERTICAL));
            projectsList.setAdapter(mProjectAdapter);
            projectsList.setNestedScrollingEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    /**
     * Clamps to zero, then splits into hours and minutes. For example, 125 gives hours = floor(125
     * / 60) = 2 and shows "02:05"; pressing minus at 0 asks for -5 and stays at "00:00".
     */
    private void setTime(int minutes) {
        minutes = Math.max(0, minutes);
        int hours = (int) Math.floor(minutes / 60f);
        mTime = minutes;
        mTimeView.setText(String.format(Locale.US, "%1$02d:%2$02d", hours, minutes - (hours * 60)));
    }

    private void onSaveClicked(View v) {
        if (mDayReportItemId <= 0) {
            Snackbar.make(v, R.string.error_select_project, Snackbar.LENGTH_SHORT).show();
        } else if (mTime <= 0) {
            Snackbar.make(v, R.string.error_input_time, Snackbar.LENGTH_SHORT).show();
        } else {
            // The description is read before posting, so the text typed at tap time is what gets
            // stored.
            final String description = mDescription.getText() != null ? mDescription.getText().toString() : "";
            // The button is disabled first, so repeated taps before the activity finishes cannot
            // create duplicate declarations.
            ButtonUtil.disableButton(v);
            // The Handler is created on the UI thread, so the save, the sync request, the toast
            // and finish run there on a later loop pass.
            new Handler().post(() -> {
                TimeDeclaration.create(mDayReportItemId, mTime, description);
                SyncAdapter.requestSync(v.getContext());
                Toast.makeText(NewTimeDeclarationActivity.this, R.string.declaration_success, Toast.LENGTH_SHORT).show();
                finish();
            });
        }
    }

    /**
     * Single-choice list adapter. It keeps one row per distinct name, and a tap reports the new
     * selection to the listener.
     */
    private static abstract class AssetAdapter<T extends RealmObject> extends RecyclerView.Adapter<CheckableListItem> {

        private final List<T> mItems = new ArrayList<>();
        private Listener mListener;
        private T mSelection;

        interface Listener {
            void onSelectionMade();
        }

        /**
         * Keeps only the first object for each name. Names A, B, A give two rows, A then B.
         * getItemName runs inside this constructor, before any subclass fields are set, so
         * overrides must not depend on them.
         */
        AssetAdapter(List<T> objects) {
            List<String> names = new ArrayList<>();
            for (T item : objects) {
                if (names.contains(getItemName(item))) {
                    continue;
                }
                names.add(getItemName(item));
                mItems.add(item);
            }
        }

        @Override
        public CheckableListItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CheckableListItem(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull CheckableListItem holder, int position) {
            final T t = mItems.get(position);
            // The checked state comes from equals against the current selection, not from the row
            // position.
            final boolean checked = t.equals(mSelection);
            // A tap calls the listener, so setListener must have been called before any row can be
            // tapped. notifyDataSetChanged then redraws every row, which unchecks the previously
            // chosen one.
            holder.bind(getItemName(t), checked, v -> {
                mSelection = t;
                mListener.onSelectionMade();
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        void setListener(Listener listener) {
            mListener = listener;
        }

        T getSelectedItem() {
            return mSelection;
        }

        abstract String getItemName(T t);
    }

    private static class ProjectAdapter extends AssetAdapter<LocalDayReportItem> {

        /**
         * Flattens the items of every location into one list. Duplicates by project name are
         * dropped later, in the AssetAdapter constructor.
         */
        static ProjectAdapter create(LocalDayReport dayReport) {
            final List<LocalDayReportItem> dayReportItems = new ArrayList<>();
            for (LocalDayReportLocation reportLocation : dayReport.getLocations()) {
                dayReportItems.addAll(reportLocation.getDayReportItems());
            }
            return new ProjectAdapter(dayReportItems);
        }

        private ProjectAdapter(List<LocalDayReportItem> projects) {
            super(projects);
        }

        @Override
        String getItemName(LocalDayReportItem localDayReportItem) {
            return localDayReportItem.getProject().getName();
        }
    }
}
