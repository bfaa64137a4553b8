/*
 * Screen for creating an expense declaration tied to one day report. The report's items and
 * locations are loaded from Realm into two tab-switched lists, and choosing an entry in either
 * list clears the other, so at most one target is chosen. The expense type comes from a
 * single-choice dialog over all stored types sorted by name. On save the type, amount, photo and
 * target are checked in that order, and a new ExpenseDeclaration is written to Realm. A sync
 * request follows, then the screen closes.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.evvono.rox.list_items.CheckableListItem;
import nl.evvono.rox.model.ExpenseDeclaration;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.model.LocalExpenseType;
import nl.evvono.rox.sync.SyncAdapter;
import nl.evvono.rox.util.ButtonUtil;

public class NewDeclarationActivity extends PhotoSelectActivity {
    private static final String EXTRA_DAY_REPORT_ID = NewDeclarationActivity.class.getCanonicalName() + ".DR_ID";
    private EditText mAmount;
    private EditText mDescription;
    private TextView mDeclarationType;
    private ProjectAdapter mProjectAdapter;
    private LocationAdapter mLocationAdapter;
    /**
     * Names of all stored expense types, sorted by name; mExpenseType is an index into this list.
     */
    private final List<String> mExpenseTypes;
    /**
     * -1 means no type has been chosen; the save handler and the dialog preselection both rely on
     * it.
     */
    private int mExpenseType;
    private int mDayReportId;
    private Realm mRealm;

    public NewDeclarationActivity() {
        super(false);
        mExpenseTypes = new ArrayList<>();
        mExpenseType = -1;
    }

    /**
     * Does nothing when context is null; the id sent here is read back in onCreate.
     */
    public static void launch(Context context, int dayReportId) {
        if(context != null) {
            Intent intent = new Intent(context, NewDeclarationActivity.class);
            intent.putExtra(EXTRA_DAY_REPORT_ID, dayReportId);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_declaration);
        mAmount = findViewById(R.id.amount);
        mDescription = findViewById(R.id.description);
        mDeclarationType = findViewById(R.id.declaration_type);

        findViewById(R.id.amount_container).setOnClickListener(view -> focusEditText(mAmount));
        findViewById(R.id.description_container).setOnClickListener(view -> focusEditText(mDescription));
        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClicked);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Falls back to -1 if the extra is missing; then no report matches and the asset lists are
        // never built.
        mDayReportId = getIntent().getIntExtra(EXTRA_DAY_REPORT_ID, -1);
        mRealm = Realm.getDefaultInstance();
        LocalDayReport dayReport = mRealm.where(LocalDayReport.class)
                .equalTo("mId", mDayReportId)
                .findFirst();
        // Without a matching report both adapters stay null, and saving later stops at the asset
        // check with an error.
        if(dayReport != null) {
            mProjectAdapter = ProjectAdapter.create(dayReport);
            mLocationAdapter = new LocationAdapter(dayReport);
            // Each adapter clears the other's selection when one of its rows is chosen, so the
            // project and location choices exclude each other.
            mProjectAdapter.setListener(mLocationAdapter::clearSelection);
            mLocationAdapter.setListener(mProjectAdapter::clearSelection);

            initTabsAndRecyclerView();
        }

        initExpenseTypes();
        onInitialized();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    private void initTabsAndRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mProjectAdapter);
        recyclerView.setNestedScrollingEnabled(true);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the project list and every other tab shows the locations. Swapping
                // the adapter rebinds the rows, which also reveals a selection cleared by the
                // other list.
                recyclerView.setAdapter(tab.getPosition() == 0 ? mProjectAdapter : mLocationAdapter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Loads every expense type sorted by name. With no types the selector gets no click listener,
     * so no type can be chosen and save always reports the missing type.
     */
    private void initExpenseTypes() {
        RealmResults<LocalExpenseType> results = mRealm.where(LocalExpenseType.class)
                .findAll()
                .sort("mName");

        for (LocalExpenseType type : results) {
            mExpenseTypes.add(type.getName());
        }
        if(mExpenseTypes.size() > 0) {
            findViewById(R.id.type_selector).setOnClickListener(view ->
                    new MaterialDialog.Builder(view.getContext())
                            .title(R.string.declaration_type)
                            .items(mExpenseTypes)
                            .itemsCallbackSingleChoice(mExpenseType, (dialog, itemView, which, text) -> {
                                // The dialog reports the chosen index; -1 resets the label to its
                                // prompt.
                                mExpenseType = which;
                                if (mExpenseType > -1) {
                                    mDeclarationType.setText(mExpenseTypes.get(mExpenseType));
                                }
                                else mDeclarationType.setText(R.string.select_declaration_type);
                                return true;
                            }).build().show());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the expense type, then the amount, then the photo, then the target, and shows a
     * snackbar for the first one that fails.
     */
    private void onSaveClicked(View view) {
        String description = mDescription.getText() != null ? mDescription.getText().toString() : null;
        if(mExpenseType > -1) {
            String type = mExpenseTypes.get(mExpenseType);
            double amount = parseDouble(mAmount);
            // Amounts of 0.01 or less are rejected, including unparsable input, which parseDouble
            // turns into 0.0. So "0,01" fails and "0,02" passes.
            if(!(amount <= 0.01)) {
                if(!mImages.isEmpty()) {
                    // Only the first selected image is stored on the declaration.
                    final String imageUrl = mImages.get(0);
                    int projectId, locationId;
                    // A chosen project wins over a location; each id stays -1 when its kind was
                    // not chosen.
                    if(mProjectAdapter != null && mProjectAdapter.getSelectedItem() != null) {
                        projectId = mProjectAdapter.getSelectedItem().getProject().getId();
                        locationId = -1;
                    }
                    else if(mLocationAdapter != null && mLocationAdapter.getSelectedItem() != null) {
                        projectId = -1;
                        locationId = mLocationAdapter.getSelectedItem().getId();
                    }
                    else {
                        Snackbar.make(view, R.string.error_select_asset, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    // The button is disabled before the write is queued so a second tap cannot
                    // create a duplicate declaration.
                    ButtonUtil.disableButton(view);

                    // The write runs in a task posted to this thread's handler, using its own
                    // Realm instance that is opened and closed there.
                    new Handler().post(() -> {
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(r -> {
                            // A random UUID string becomes the primary key of the new declaration.
                            ExpenseDeclaration item = r.createObject(ExpenseDeclaration.class, UUID.randomUUID().toString());
                            item.setDayReportId(mDayReportId);
                            item.setType(type);
                            item.setDescription(description);
                            item.setImageUrl(imageUrl);
                            // The -1 sentinels are stored as null, so each declaration has either
                            // a project id or a location id, never both.
                            item.setProjectId(projectId > -1 ? projectId : null);
                            item.setLocationId(locationId > -1 ? locationId : null);
                            item.setAmount(amount);
                        });
                        realm.close();

                        SyncAdapter.requestSync(view.getContext());

                        Toast.makeText(this, R.string.declaration_success,Toast.LENGTH_SHORT).show();
                        // The toast and finish run only after the transaction has committed and a
                        // sync has been requested.
                        finish();
                    });
                }
                else Snackbar.make(view, R.string.error_add_picture, Snackbar.LENGTH_SHORT).show();
            }
            else Snackbar.make(view, R.string.error_insert_amount, Snackbar.LENGTH_SHORT).show();
        }
        else Snackbar.make(view, R.string.error_select_decl_type, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Replaces commas with dots so both "12,50" and "12.50" give 12.5; empty or unparsable text
     * gives 0.0 instead of throwing.
     */
    private static double parseDouble(EditText editText) {
        double amount = 0.0;

        if(editText.getText() != null) {
            try {
                amount = Double.parseDouble(
                        editText.getText().toString().replace(',', '.')
                );
            }
            catch (Exception ignored) {}
        }
        return amount;
    }

    private static void focusEditText(EditText editText) {
        // After a 150 ms delay, sends a synthetic touch down and up at (0,0) so the field reacts
        // as if tapped, then moves the caret to the end of its text.
        new Handler().postDelayed(() -> {
            editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            editText.setSelection(editText.getText() != null ? editText.getText().length() : 0);
        }, 150);
    }

    /**
     * Single-selection list of Realm objects shown as checkable rows. Entries whose display name
     * repeats are dropped, and the selection is kept as the object itself, not as a position.
     */
    private static abstract class AssetAdapter<T extends RealmObject> extends RecyclerView.Adapter<CheckableListItem> {
        private final List<T> mItems;
        private T mSelection;
        private Listener mListener;

        AssetAdapter(List<T> items) {
            mItems = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (T item : items) {
                // The first item with a given name is kept and later ones are skipped, so two
                // projects named "A" show up as one row.
                if(names.contains(getItemName(item)))
                    continue;
                names.add(getItemName(item));
                mItems.add(item);
            }
        }

        @NonNull
        @Override
        public CheckableListItem onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new CheckableListItem(viewGroup);
        }

        @Override
        public void onBindViewHolder(@NonNull CheckableListItem listItem, int i) {
            final T item = mItems.get(i);
            // The chosen row is found with equals() against the stored object.
            boolean selected = item.equals(mSelection);
            listItem.bind(getItemName(item), selected,
                    view -> {
                        mSelection = item;
                        // The listener must be set before any row is clicked; it clears the other
                        // adapter's selection, and notifyDataSetChanged then redraws this list's
                        // checkmarks.
                        mListener.onSelectionMade();
                        notifyDataSetChanged();
                    }
            );
        }

        @Override
        public int getItemCount() { return mItems.size(); }

        /**
         * Does not notify the adapter; cleared rows update only when the list is bound again, for
         * example after a tab switch.
         */
        void clearSelection() {
            mSelection = null;
        }

        void setListener(Listener listener) {
            mListener = listener;
        }

        T getSelectedItem() {
            return mSelection;
        }

        abstract String getItemName(T asset);

        interface Listener {
            void onSelectionMade();
        }
    }

    private static class LocationAdapter extends AssetAdapter<LocalDayReportLocation> {

        LocationAdapter(LocalDayReport dayReport) {
            super(dayReport.getLocations());
        }

        @Override
        String getItemName(LocalDayReportLocation location) {
            return location.getName();
        }
    }

    private static class ProjectAdapter extends AssetAdapter<LocalDayReportItem> {

        /**
         * Gathers the items of every location in the report into one list, in location order; the
         * base constructor then drops duplicate project names.
         */
        static ProjectAdapter create(LocalDayReport dayReport) {
            List<LocalDayReportItem> projects = new ArrayList<>();
            for (LocalDayReportLocation location : dayReport.getLocations()) {
                projects.addAll(location.getDayReportItems());
            }
            return new ProjectAdapter(projects);
        }

        private ProjectAdapter(List<LocalDayReportItem> items) {
            super(items);
        }

        @Override
        String getItemName(LocalDayReportItem project) {
            return project.getProject().getName();
        }
    }
}
