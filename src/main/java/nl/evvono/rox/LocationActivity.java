/*
 * Shows one location of a day report with its items and a main button whose state follows the
 * location and its day. onCreate loads the location from Realm, fills the item list and wires a
 * map-navigation link. onStart calls onDataChanged each time the screen becomes visible, which
 * sets the button to check in, check out, or disabled with a reason. Check-in goes to
 * StateTransitionActivity. Check-out goes to CheckOutActivity only when every item is completed;
 * otherwise a dialog asks to complete the projects first. The Realm instance opened in onCreate is
 * closed in onDestroy.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import java.util.List;

import nl.evvono.rox.list_items.TwoLineListItem;
import nl.evvono.rox.model.EntityState;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.util.MainButton;

public class LocationActivity extends DetailActivity
{
    private static final String EXTRA_LOCATION_ID =
        LocationActivity.class.getCanonicalName() + ".LOC_ID";

    private MainButton mButton;
    private Adapter mAdapter;
    private LocalDayReportLocation mLocation;
    private Realm mRealm;

    public static void launch(Context context, int locationId)
    {
        // Does nothing when there is no context to start from.
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, LocationActivity.class);
        i.putExtra(EXTRA_LOCATION_ID, locationId);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // The button wraps the activity's content view. Its start and stop titles are set here and
        // reused as disabled labels in onDataChanged.
        mButton = new MainButton(findViewById(android.R.id.content));
        mButton.setStartTitle(R.string.location_check_in);
        mButton.setStopTitle(R.string.check_out_location);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
            DividerItemDecoration.VERTICAL));
        recyclerView.setNestedScrollingEnabled(true);
        // A missing extra yields -1.
        int locationId = getIntent().getIntExtra(EXTRA_LOCATION_ID, -1);

        mRealm = Realm.getDefaultInstance();
        mLocation = mRealm
            .where(LocalDayReportLocation.class)
            .equalTo("mId", locationId)
            .findFirst();

        // The adapter keeps the location's item list itself, so later notifyDataSetChanged calls
        // rebind from that same list.
        mAdapter = new Adapter(mLocation.getDayReportItems());

        recyclerView.setAdapter(mAdapter);

        ((TextView) findViewById(R.id.loc_name)).setText(mLocation.getName());
        ((TextView) findViewById(R.id.loc_address)).setText(mLocation.getAddress());
        // Spaces become plus signs and newlines become commas for the map query: "Main St 1\nTown"
        // becomes "Main+St+1,Town".
        String locStr = mLocation.getAddress().replaceAll(" ", "+").replace('\n', ',');
        findViewById(R.id.loc_nav).setOnClickListener(v -> {
            // A geo Uri with coordinates 0,0 and a q parameter asks a map app to search for the
            // address.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + locStr);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            startActivity(mapIntent);
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mRealm.close();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Refreshing in onStart rather than onCreate lets the button reflect state changes made
        // while another screen, such as check-in or check-out, was in front.
        onDataChanged();
    }

    private void onDataChanged()
    {
        // The disabled title is set first, so a disabled button still shows the label for this
        // location's state: check-in, check-out or done.
        switch (mLocation.getState()) {
            case EntityState.UNSTARTED:
                mButton.setDisabledTitle(mButton.getStartTitle());
                break;
            case EntityState.IN_PROGRESS:
                mButton.setDisabledTitle(mButton.getStopTitle());
                break;
            case EntityState.COMPLETED:
                mButton.setDisabledTitle(R.string.location_done);
                break;
        }

        // A completed location stays disabled whatever the day's state is.
        if (mLocation.getState() == EntityState.COMPLETED)
        {
            mButton.setStateDisabled();
        }
        else if (mLocation.getDayReport().getState() == EntityState.IN_PROGRESS)
        {
            boolean otherLocation = false;
            // Only one location per day report may be in progress. While another is, this one can
            // neither check in nor out.
            for (LocalDayReportLocation loc : mLocation.getDayReport().getLocations()) {
                if (loc.getId() != mLocation.getId() &&
                    loc.getState() == EntityState.IN_PROGRESS) {
                    otherLocation = true;
                    break;
                }
            }

            if (otherLocation) {
                mButton.setStateDisabled(R.string.other_loc_active);
            } else {
                // Only unstarted and in-progress locations reach this switch, since completed ones
                // are handled above. The button becomes a check-in or a check-out action.
                switch (mLocation.getState()) {
                    case EntityState.UNSTARTED:
                        mButton.setStateStart(checkIn);
                        break;
                    case EntityState.IN_PROGRESS:
                        mButton.setStateStop(checkOut);
                        break;
                }
            }
        }
        else
        {
            // Any day state other than in progress disables the button. A completed day shows the
            // day-ended message; every other state shows day-not-started.
            mButton.setStateDisabled(mLocation.getDayReport().getState() == EntityState.COMPLETED ?
                R.string.day_already_ended : R.string.day_not_started);
        }

        // Rebinds the item rows so their completion labels match the current data.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the state transition screen in check-in mode for this location.
     */
    private View.OnClickListener checkIn = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            StateTransitionActivity.launch(v.getContext(), StateTransitionActivity.Mode.LOCATION_CHECK_IN, mLocation);
        }
    };

    private View.OnClickListener checkOut = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A location with no items counts as complete and goes straight to check-out.
            boolean complete = true;

            for (LocalDayReportItem item : mLocation.getDayReportItems()) {
                if (!item.isCompleted()) {
                    complete = false;
                    break;
                }
            }

            // Check-out proceeds only when no item is incomplete. Otherwise a cancelable dialog
            // with a single OK button says the projects must be completed first.
            if (complete)
                CheckOutActivity.launch(v.getContext(), mLocation.getId());
            else
                new MaterialDialog.Builder(v.getContext())
                    .negativeText(android.R.string.ok)
                    .title(R.string.loc_incomplete)
                    .content(R.string.complete_projects_first)
                    .cancelable(true)
                    .build()
                    .show();
        }
    };

    /**
     * Lists the location's items by project name, with a status label and a completed flag.
     */
    private static class Adapter extends RecyclerView.Adapter<TwoLineListItem>
    {
        private final List<LocalDayReportItem> mData;

        Adapter(List<LocalDayReportItem> data)
        {
            mData = data;
        }

        @Override
        public TwoLineListItem onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TwoLineListItem(parent);
        }

        @Override
        public void onBindViewHolder(TwoLineListItem holder, int position)
        {
            final LocalDayReportItem dayReportItem = mData.get(position);
            // Completed items get one label and all others get the other.
            String status = dayReportItem.isCompleted() ? "Afgemeld" : "Ingepland";

            holder.bind(dayReportItem.getProject().getName(), status, dayReportItem.isCompleted(), v -> {
                    // The item id, not the project id, is passed to ProjectActivity.
                    ProjectActivity.launch(v.getContext(), dayReportItem.getId());
            });
        }

        @Override
        public int getItemCount()
        {
            // A null list shows as empty.
            return mData != null ? mData.size() : 0;
        }
    }
}
