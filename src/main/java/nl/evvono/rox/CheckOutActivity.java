/*
 * Lets the user split the time spent at one location across that location's day report items
 * before checking out. onCreate loads the location from Realm, rounds the minutes since arrival to
 * a multiple of five and puts all of them on the first item, which acts as a pool. The other rows,
 * plus a trailing break row, move time to and from that pool in five-minute steps through stepUp
 * and stepDown. Saving hands the location, the total and the per-item map to
 * LocationCheckOut.create, requests a sync and closes the screen. The Realm instance opened in
 * onCreate is closed in onDestroy.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.Locale;

import nl.evvono.rox.list_items.ListItemTimeStepper;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.model.LocationCheckOut;
import nl.evvono.rox.sync.SyncAdapter;
import nl.evvono.rox.util.ButtonUtil;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class CheckOutActivity extends DetailActivity
{
    private static final String EXTRA_LOCATION_ID =
        CheckOutActivity.class.getCanonicalName() + ".LOC_ID";

    private EditText mDescriptionField;
    private LocalDayReportLocation mReportLocation;
    private Realm mRealm;
    /**
     * Minutes assigned per item id. Key -1 holds the break row, and a missing key reads as 0.
     */
    private final SparseIntArray mState = new SparseIntArray();
    /**
     * Rounded minutes since arrival. The values in mState start out summing to this.
     */
    private int mTotalTime;

    public CheckOutActivity()
    {
        super(true);
    }

    public static void launch(Context context, int locationId)
    {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, CheckOutActivity.class);
        i.putExtra(EXTRA_LOCATION_ID, locationId);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out);

        // A missing extra yields id 0.
        int locId = getIntent().getIntExtra(EXTRA_LOCATION_ID, 0);
        mRealm = Realm.getDefaultInstance();
        mReportLocation = mRealm
            .where(LocalDayReportLocation.class)
            .equalTo("mId", locId)
            .findFirst();

        // Every item starts at zero, so each row has an entry before the pool is filled.
        for (LocalDayReportItem item : mReportLocation.getDayReportItems())
            mState.put(item.getId(), 0);

        // minutesBetween(now, arrival) is negative when arrival lies in the past, so the absolute
        // value gives the elapsed minutes.
        mTotalTime = Math.abs(Minutes.minutesBetween(DateTime.now(),
            new DateTime(mReportLocation.getArrivalTime())).getMinutes());
        // Rounds to the nearest five, then clamps to at least five. For example, 37 minutes gives
        // 7.4, which rounds to 7, so 35; 2 minutes rounds to 0 and becomes 5.
        mTotalTime = Math.round(mTotalTime / 5f) * 5;
        mTotalTime = Math.max(mTotalTime, 5);

        mDescriptionField = findViewById(R.id.description);
        findViewById(R.id.description_container).setOnClickListener(v -> focusEditText(mDescriptionField));


        // The first item is the pool. With no items, the break row (id -1) takes that role.
        int noneItemId;
        if (mReportLocation.getDayReportItems().isEmpty())
            noneItemId = -1;
        else
            noneItemId = mReportLocation.getDayReportItems().get(0).getId();

        // Overwrites the zero stored above, so the pool starts with the whole total.
        mState.put(noneItemId, mTotalTime);

        ((TextView) findViewById(R.id.total_time)).setText(formatMinutes(mTotalTime));

        findViewById(R.id.btn_save).setOnClickListener(this::save);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
            DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new Adapter(noneItemId));
        recyclerView.setNestedScrollingEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mRealm.close();
    }

    private void save(View v)
    {
        // The button is disabled before the save is posted, so a second tap cannot queue another
        // check-out.
        ButtonUtil.disableButton(v);
        // The write, sync request and finish run on a later pass of the main looper, after this
        // click has returned.
        new Handler().post(() -> {
            LocationCheckOut.create(mReportLocation, mTotalTime, mState, getNoteValue());
            SyncAdapter.requestSync(this);
            finish();
        });
    }

    private String getNoteValue()
    {
        // Falls back to an empty note if the field or its text is null.
        try {
            return mDescriptionField.getText().toString();
        } catch (NullPointerException ignored) {}
        return "";
    }

    private static String formatMinutes(int minutes)
    {
        // For example, 125 minutes gives 2 hours and 5 left, formatted as "02:05". A hundred hours
        // or more print with more than two digits.
        int hours = (int) Math.floor(minutes / 60f);
        minutes = minutes - (hours * 60);
        return String.format(Locale.US, "%1$02d:%2$02d", hours, minutes);
    }

    private static void focusEditText(final EditText field)
    {
        final Handler handler = new Handler();
        // After 150 ms, a synthetic down and up touch at (0,0) is sent to the field as a tap would
        // be, and then the cursor moves to the end of its text.
        handler.postDelayed(() -> {

            long downTime = SystemClock.uptimeMillis();
            MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                downTime,
                MotionEvent.ACTION_DOWN,
                0,
                0,
                0);
            field.dispatchTouchEvent(motionEvent);
            motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                0,
                0,
                0);
            field.dispatchTouchEvent(motionEvent);
            field.setSelection(field.getText() != null ? field.getText().length() : 0);
        }, 150);
    }

    private class Adapter extends RecyclerView.Adapter<ListItemTimeStepper>
    {
        /**
         * Id of the pool row. Its row is bound without a listener, so it cannot be stepped itself.
         */
        private final int mFirstItemId;

        Adapter(int firstItemId)
        {
            mFirstItemId = firstItemId;
        }

        @Override
        public ListItemTimeStepper onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ListItemTimeStepper(parent);
        }

        @Override
        public void onBindViewHolder(ListItemTimeStepper holder, int position)
        {
            int itemId;
            String itemName;

            // The position one past the last item is the break row, with id -1.
            if (position == mReportLocation.getDayReportItems().size()) {
                itemId = -1;
                itemName = "Pauze";
            } else {
                LocalDayReportItem item = mReportLocation.getDayReportItems().get(position);
                itemName = item.getName();
                itemId = item.getId();
            }

            final int id = itemId;
            holder.bind(itemName, mState.get(itemId), (itemId == mFirstItemId ? null : new ListItemTimeStepper.Listener() {
                @Override
                public void onStepDown()
                {
                    stepDown(id);
                }

                @Override
                public void onStepUp()
                {
                    stepUp(id);
                }
            }));
        }

        @Override
        public int getItemCount()
        {
            // One extra row for the break entry.
            return mReportLocation.getDayReportItems().size() + 1;
        }

        private void stepDown(int itemId)
        {
            int itemValue = mState.get(itemId);
            if (itemValue < 5) {
                mState.put(itemId, itemValue + mState.get(mFirstItemId));
                mState.put(mFirstItemId, 0);
            } else {
                // Moves five minutes from this item back to the pool, so the sum over all rows
                // stays the same.
                mState.put(itemId, itemValue - 5);
                mState.put(mFirstItemId, mState.get(mFirstItemId) + 5);
            }
            // Both the stepped row and the pool row change, so every row is rebound.
            notifyDataSetChanged();
        }

        private void stepUp(int itemId)
        {
            int noneValue = mState.get(mFirstItemId);
            // The pool must hold at least five minutes; with less, the tap does nothing. For
            // example, a pool of 10 and an item at 0 become 5 and 5.
            if (noneValue < 5) return;

            mState.put(mFirstItemId, noneValue - 5);
            mState.put(itemId, mState.get(itemId) + 5);
            notifyDataSetChanged();
        }
    }
}
